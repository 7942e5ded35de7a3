/*
 * Builds one subscription card: bind inflates the card into this view, colours the header and
 * title by subscription type, adds one line per description and one buy column per period. Periods
 * are listed from most to least expensive, and an available period's button records it in the
 * subscriptions feature and opens the card payment screen through the router.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.SubscriptionsManager;
import com.obririo.tinychat.dal.SubscriptionDescEntity;
import com.obririo.tinychat.dal.SubscriptionEntity;
import com.obririo.tinychat.dal.SubscriptionPeriodEntity;
import com.obririo.tinychat.fragments.PayCardFragment;
import com.obririo.tinychat.os.AppUtils;

import java.util.Arrays;

public class SubscriptionsItemView extends LinearLayout {

    private Router router;

    public SubscriptionsItemView(Context context){
        super(context);
    }

    /**
     * Each call inflates and appends again and nothing is removed first; the router is kept for
     * the buy buttons.
     */
    public void bind(Router router, SubscriptionEntity entity){
        this.router = router;
        View inflated = LayoutInflater.from(getContext()).inflate(R.layout.part_subscriptions_item, this, true);
        LinearLayout header = AppUtils.findView(inflated, R.id.part_subscriptions_item_body);
        TextView title = AppUtils.findView(inflated, R.id.part_subscriptions_item_title);
        LinearLayout benifits = AppUtils.findView(inflated, R.id.part_subscriptions_item_benefits);
        LinearLayout periods = AppUtils.findView(inflated, R.id.part_subscriptions_item_actions);
        title.setText(entity.title);
        header.setBackgroundColor(SubscriptionsManager.getTypeColor(entity.stype));
        FrameLayout titleContainer = (FrameLayout) title.getParent();
        titleContainer.setBackgroundColor(SubscriptionsManager.getTypeDarkColor(entity.stype));
        for (SubscriptionDescEntity item : entity.desc){
            benifits.addView(createDescView(item));
        }
        // Sorts the entity's own array in place by cost, highest first; for costs 5, 30 and 12 the
        // order becomes 30, 12, 5, and equal costs keep their relative order since the object sort
        // is stable.
        Arrays.sort(entity.periods, (o1, o2) -> {
            if (o1.cost > o2.cost){
                return -1;
            }
            if (o1.cost < o2.cost){
                return 1;
            }
            return 0;
        });
        for (SubscriptionPeriodEntity item : entity.periods){
            periods.addView(createPeriodView(item));
        }
    }

    /**
     * Inflated without a parent, so layout params are set here: width 0 with weight 1 shares the
     * row equally, three periods each taking a third.
     */
    private View createPeriodView(final SubscriptionPeriodEntity period){
        LinearLayout root = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.part_subscription_buy_action, null, false);
        LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1f;
        root.setLayoutParams(lp);
        TextView time = AppUtils.findView(root, R.id.part_subscription_buy_period);
        TextView cost = AppUtils.findView(root, R.id.part_subscription_buy_price);
        Button btn = AppUtils.findView(root, R.id.part_subscription_buy_action);
        time.setText(SubscriptionsManager.getIntervalTitle(period.interval));
        cost.setText(AppUtils.money.formatMoney(period.cost));
        // Only available periods get a click listener; others show faded colours and a disabled
        // button.
        if (period.available){
            btn.setEnabled(true);
            btn.setBackgroundColor(AppUtils.getColorResource(R.color.primary));
            btn.setOnClickListener((v)->{
                App.getInstance().getSubscriptionsFeature().setPeriod(period);
                router.show(PayCardFragment.newInstance(period));
            });
        } else {
            btn.setBackgroundColor(AppUtils.getColorResource(R.color.primary_alpha_50));
            btn.setTextColor(AppUtils.getColorResource(R.color.deep_dark_alpha_50));
            btn.setEnabled(false);
        }
        return root;
    }

    /**
     * One centred line per description, 8 dp below the previous one, its features joined by spaces
     * and struck through when the item is not available.
     */
    private View createDescView(SubscriptionDescEntity item){
        TextView result = new TextView(getContext());
        result.setTextColor(AppUtils.getColorResource(R.color.light));
        result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        if (!item.available){
            result.setPaintFlags(result.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, AppUtils.dpToPxRound(8f), 0, 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        result.setLayoutParams(lp);
        String text = AppUtils.join(Arrays.asList(item.features), " ");
        result.setText(text);
        return result;
    }


}
