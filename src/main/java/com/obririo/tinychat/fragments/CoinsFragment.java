/*
 * Shows the user's coin balance and a list of coin packages to buy. onCreateView binds the views,
 * and onViewCreated injects dependencies and then calls loadCoins. loadCoins shows the cached
 * balance, replaces it when LoginInfo returns fresh data, and fills buyCoinsArea with one
 * CoinsItemView per price entry from CoinsIntro. While the fragment is resumed, a back-stack
 * listener rewrites the balance from the stored login result each time the back stack changes. The
 * view fields are nulled in onDestroyView, so callbacks that arrive later skip their view updates.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.BuyNavigationType;
import com.obririo.tinychat.dal.CoinsPriceEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.ui.CoinsItemView;

import icepick.State;

public class CoinsFragment extends BaseFragment {

    private TextView balanceView;
    private LinearLayout buyCoinsArea;
    /**
     * Stays visible until CoinsIntro answers, whether the answer is a list or a failure.
     */
    private ProgressBar progressBar;
    /**
     * Icepick keeps this value across recreation, and loadCoins passes it to every item row so the
     * purchase flow knows which screen it started from.
     */
    @State
    BuyNavigationType navigationType;

    /**
     * navigationType is set only here, kept in the saved state, and handed to every CoinsItemView,
     * so callers must use this factory rather than the constructor.
     */
    public static CoinsFragment newInstance(BuyNavigationType navigationType) {
        CoinsFragment fragment = new CoinsFragment();
        fragment.navigationType = navigationType;
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loadCoins callbacks test these fields for null, so clearing them here makes late
        // responses skip their view updates.
        balanceView = null;
        buyCoinsArea = null;
        progressBar = null;
    }

    private FragmentManager.OnBackStackChangedListener backStackListener;

    @Override
    public void onPause() {
        super.onPause();
        // Only a listener created by onResume is handed back, and clearing the field lets the next onResume
        // create a fresh one.
        if (backStackListener != null) {
            getBaseActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps repeated onResume calls from creating a second listener while one is
        // held.
        if (backStackListener == null) {
            backStackListener = () ->
                    balanceView.setText(String.valueOf(App.getInstance().getLoginResult().userInfo.coins));
            getBaseActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.coinsF_title));
        setHasToolbar(true);

        View rootView = inflater.inflate(R.layout.fragment_coins, container, false);

        balanceView = findView(rootView, R.id.coinsF_coin_balance);
        buyCoinsArea = findView(rootView, R.id.coinsF_buy_coins_area);
        progressBar = findView(rootView, R.id.coinsF_progress);

        return rootView;
    }

    private void loadCoins() {

        // The cached coin count is shown at once, so the balance is not blank while LoginInfo
        // refreshes it.
        if (balanceView != null) {
            balanceView.setText(String.valueOf(App.getInstance().getLoginResult().userInfo.coins));
        }

        App.getInstance().LoginInfo(loginInfo -> {
            // A null loginInfo leaves the cached count on screen.
            if (balanceView != null && loginInfo != null) {
                balanceView.setText(String.valueOf(loginInfo.userInfo.coins));
            }
        });

        App.getInstance().CoinsIntro(coinsPriceEntities -> {

            // Progress is hidden before the null check, so it disappears on both failure and
            // success.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // A null list means the price request failed: the screen closes and a connection toast
            // is shown.
            if (coinsPriceEntities == null) {
                router.goBack();
                AppUtils.showToastResource(R.string.toasts_connection_failed);
                return;
            }

            if (buyCoinsArea == null) return;
            // Old rows are cleared first, so a repeated load replaces the list rather than adding
            // to it.
            buyCoinsArea.removeAllViews();

            for (CoinsPriceEntity coinsPriceEntity : coinsPriceEntities) {

                // Each price entry becomes one row, in the order the list gives them.
                CoinsItemView coinsItemView = new CoinsItemView(
                        getContext(), router, coinsPriceEntity, navigationType
                );
                buyCoinsArea.addView(coinsItemView);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        TinychatApplication
                .graph
                .injectCoinsFragment(this);

        loadCoins();

        super.onViewCreated(view, savedInstanceState);
    }
}
