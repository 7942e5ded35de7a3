/*
 * Confirmation screen shown after a purchase, with one button that returns the user toward where
 * the flow began. For coin purchases, navigationType alone picks the button label, and the button
 * pops two back-stack entries. For subscriptions, SubscriptionsFeature's own navigation type picks
 * both the label and the pop count, and the button then runs that feature's callback.
 * navigationType comes from the factory and is kept with Icepick.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.BuyNavigationType;
import com.obririo.tinychat.bll.SubscriptionsFeature;

import icepick.State;

public class PaymentSuccessFragment extends BaseFragment {

    private Button actionButton;
    @State
    BuyNavigationType navigationType;

    private void setupActionButton() {

        // The four coin cases differ only in their label; each pops two entries.
        switch (navigationType) {
            case CoinsFromLiveDirectory:
                actionButton.setText(getString(R.string.paymentSuccessF_back_live_directory));
                actionButton.setOnClickListener(v -> {
                    router.popBackStackCount(2);
                });
                break;
            case CoinsFromPromote:
                actionButton.setText(getString(R.string.paymentSuccessF_back_promote));
                actionButton.setOnClickListener(v -> {
                    router.popBackStackCount(2);
                });
                break;
            case CoinsFromSettings:
                actionButton.setText(getString(R.string.paymentSuccessF_back_settings));
                actionButton.setOnClickListener(v -> {
                    router.popBackStackCount(2);
                });
                break;
            case CoinsFromGifts:
                actionButton.setText(getString(R.string.paymentSuccessF_back_gifts));
                actionButton.setOnClickListener(v -> {
                    router.popBackStackCount(2);
                });
                break;
            case SubscriptionsFromSettings:
                String buttonText;
                // The label follows SubscriptionsFeature's navigation type as it is when the view
                // is set up; any type not listed falls back to the generic back label.
                switch (App.getInstance().getSubscriptionsFeature().getNavigationType()) {
                    case FROM_ROOM:
                    case FROM_ROOM_SETTINGS:
                        buttonText = getString(R.string.paymentSuccessF_back_room);
                        break;
                    case FROM_SETTINGS:
                        buttonText = getString(R.string.paymentSuccessF_back_settings);
                        break;
                    case FROM_LIVE_DIRECTORY:
                        buttonText = getString(R.string.paymentSuccessF_back_live_directory);
                        break;
                    default:
                        buttonText = getString(R.string.paymentSuccessF_back);
                        break;
                }
                actionButton.setText(buttonText);
                actionButton.setOnClickListener(v -> {

                    SubscriptionsFeature subscriptionsFeature =
                            App.getInstance().getSubscriptionsFeature();

                    // The type is read again at click time: FROM_ROOM_SETTINGS pops 3 entries and
                    // every other type pops 2, so FROM_SETTINGS pops 2.
                    int pop = subscriptionsFeature.getNavigationType() ==
                            SubscriptionsFeature.SubscriptionNavigationType.FROM_ROOM_SETTINGS ? 3 : 2;

                    router.popBackStackCount(pop);
                    // The feature callback runs after the back stack has been popped.
                    subscriptionsFeature.runCallback();

                });
                break;
        }
    }

    /**
     * navigationType must be set through this factory before the view is created. It is kept in the
     * saved state, so a fragment the system rebuilds has it too.
     */
    public static PaymentSuccessFragment newInstance(BuyNavigationType navigationType) {

        PaymentSuccessFragment fragment = new PaymentSuccessFragment();
        fragment.navigationType = navigationType;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasToolbar(true);
        setTitle(getString(R.string.paySuccessF_title));

        View rootView = inflater.inflate(R.layout.fragment_payment_success, container, false);

        actionButton = findView(rootView, R.id.paymentSuccessF_go_profile);
        TextView successText = findView(rootView, R.id.paymentSuccessF_success_text);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        TinychatApplication
                .graph
                .injectPaymentSuccessFragment(this);

        // Runs after injection, once the button has been bound in onCreateView.
        setupActionButton();
    }
}
