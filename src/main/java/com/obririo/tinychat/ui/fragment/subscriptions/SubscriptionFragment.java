/*
 * Shows a single subscription in a vertical container. newInstance stores the subscription id,
 * onAttach has the application graph inject the fragment, and onResume hands the id to the
 * presenter. setSubscriptions, the view callback, builds an item view for an entity and appends it
 * to the container. startProgress and stopProgress show and hide the inherited progress indicator,
 * keeping its handle in progressToken between the two calls.
 */
package com.obririo.tinychat.ui.fragment.subscriptions;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.dal.SubscriptionEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.presenter.subscriptions.SubscriptionPresenter;
import com.obririo.tinychat.presentation.view.subscriptions.SubscriptionView;
import com.obririo.tinychat.ui.SubscriptionsItemView;
import com.obririo.tinychat.ui.fragment.MvpFragment;

import icepick.State;

public class SubscriptionFragment extends MvpFragment implements SubscriptionView {

    /**
     * Saved and restored by Icepick, so a fragment rebuilt by the system keeps it.
     */
    @State
    private String subscriptionId;
    /**
     * Package-private so SubscriptionFragment$$PresentersBinder.bind, in the same package, can
     * assign it after casting the presenter to this type.
     */
    SubscriptionPresenter presenter;
    private LinearLayout container;
    private long progressToken;

    public static SubscriptionFragment newInstance(String id) {
        SubscriptionFragment fragment = new SubscriptionFragment();
        fragment.subscriptionId = id;

        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TinychatApplication.graph.injectSubscriptionFragment(this);
    }

    @Override
    public void startProgress() {
        progressToken = showProgress();
    }

    @Override
    public void stopProgress() {
        hideProgress(progressToken);
        // Reset to 0 after hiding, so a second stopProgress without a new startProgress passes 0
        // rather than the old handle.
        progressToken = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setTitle("Upgrade Tinychat");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_subscription, container, false);

        // Kept as a field because setSubscriptions adds views to it, so it is null until
        // onCreateView has run.
        this.container = AppUtils.findView(rootView, R.id.subscriptionF_container);

        return rootView;
    }

    @Override
    public void onResume() {
        // Passes the id to the presenter before super.onResume() runs. The id is null when the fragment
        // was not built through newInstance.
        presenter.setTitle(subscriptionId);

        super.onResume();
    }

    @Override
    public void setSubscriptions(SubscriptionEntity entity) {
        // Each call appends another item view and removes none, so two calls leave two items
        // stacked in the container.
        SubscriptionsItemView itemView = new SubscriptionsItemView(getContext());
        itemView.setOrientation(LinearLayout.VERTICAL);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        itemView.bind(router, entity);

        container.addView(itemView);
    }

}
