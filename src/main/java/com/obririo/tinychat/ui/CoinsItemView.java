/*
 * Shows one coin package as a tappable row. The constructor inflates the row layout into itself,
 * finds the count and price labels, and binds the given price entry. Tapping the row opens a card
 * payment screen for that entry through the router, using the navigation type kept in a field.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.tinychat.bll.BuyNavigationType;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.dal.CoinsPriceEntity;
import com.obririo.tinychat.fragments.PayCardFragment;
import com.obririo.tinychat.os.AppUtils;

public class CoinsItemView extends LinearLayout {

	private TextView countView;

	private TextView priceView;

	BuyNavigationType buyNavigationType;
	private Router router;

	public CoinsItemView(Context context, Router router, CoinsPriceEntity price, BuyNavigationType navigationType) {
		super(context);
		initialize(router, price, navigationType);
	}

	private void initialize(Router router, CoinsPriceEntity price, BuyNavigationType navigationType) {

		this.router = router;
		buyNavigationType = navigationType;

		// Inflating with this view as root attaches the layout's views as its children, so the
		// lookups below search inside this row.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.view_coins_item, this);

		countView = AppUtils.findView(view, R.id.coinsItemV_count);
		priceView = AppUtils.findView(view, R.id.coinsItemV_price);

		TextView action = AppUtils.findView(view, R.id.coinsItemV_buy_action);
		
		bindPrice(price);
			
	}

	private void bindPrice(final CoinsPriceEntity price) {
		// With a null price both labels are left unset and no click listener is attached, so
		// tapping does nothing.
		if (price != null) {
			countView.setText(String.valueOf(price.getAmount()));
			final String formattedPrice = AppUtils.money.formatMoney(price.getPrice());
			priceView.setText(formattedPrice);

			// The listener reads router and buyNavigationType when the row is tapped; initialize
			// assigns both before this point.
			this.setOnClickListener(view -> {
                PayCardFragment fragment = PayCardFragment.newInstance(price, buyNavigationType);
                router.show(fragment);
            });

		}
	}

}
