/*
 * Lists the given subscriptions as a vertical stack of item views and, when text is supplied,
 * shows a line about the current subscription. onAttach injects the fragment through the
 * application graph, and onViewCreated looks up the container and the state text view. The view
 * callbacks setSubscriptions and setCurrentSubscriptionInfo then fill them, so those callbacks
 * need the view to exist. Progress shown by startProgress is passed to hideProgress by
 * stopProgress and again in onDestroyView.
 */
package com.obririo.tinychat.ui.fragment.subscriptions;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.dal.SubscriptionEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.presenter.subscriptions.SubscriptionsPresenter;
import com.obririo.tinychat.presentation.view.subscriptions.SubscriptionsView;
import com.obririo.tinychat.ui.SubscriptionsItemView;
import com.obririo.tinychat.ui.fragment.MvpFragment;

public class SubscriptionsFragment extends MvpFragment implements SubscriptionsView {

    /**
     * Package-private so SubscriptionsFragment$$PresentersBinder.bind, in the same package, can
     * assign it.
     */
    SubscriptionsPresenter presenter;
    /**
     * Handle from the latest showProgress call. Both stopProgress and onDestroyView pass it to hideProgress,
     * and it is never cleared.
     */
    private long progressToken;

    private LinearLayout container;
    private TextView stateView;

    public static SubscriptionsFragment newInstance() {
        return new SubscriptionsFragment();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TinychatApplication.graph.injectSubscriptionsFragment(this);
    }

    @Override
    public void startProgress() {
        progressToken = showProgress();
    }

    @Override
    public void stopProgress() {
        hideProgress(progressToken);
    }


    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView(), so a progress that was started and never stopped is
        // also handed to hideProgress.
        hideProgress(progressToken);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setTitle(AppUtils.getString(R.string.subscriptionsF_title));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_subscriptions, container, false);
    }

    @Override
    public void setCurrentSubscriptionInfo(String text) {
        // Null or empty text leaves stateView as it was, keeping its current visibility. Non-empty
        // text makes it visible and displays it: "" does nothing, while "Monthly" shows "Monthly".
        if (!TextUtils.isEmpty(text)) {
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(text);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both lookups happen here, so container and stateView stay null until onViewCreated has
        // run.
        container = AppUtils.findView(view, R.id.subscriptionsF_container);
        stateView = AppUtils.findView(view, R.id.subscriptionF_current_state);
    }

    @Override
    public void setSubscriptions(SubscriptionEntity[] subscriptions) {
        // A null array throws on .length, and an empty array adds nothing.
        for (int i =0; i< subscriptions.length; i++) {
            SubscriptionEntity subscription = subscriptions[i];

            final SubscriptionsItemView itemView = new SubscriptionsItemView(getContext());
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView.bind(router, subscription);
            // Every item except the last gets a bottom padding of base_margin to space the items
            // apart. With three items, items 0 and 1 are padded and item 2 is not. setPadding also
            // sets the left, top and right padding to 0.
            if(i < subscriptions.length - 1){
                itemView.setPadding(0, 0, 0, AppUtils.getDimensionPixelSize(R.dimen.base_margin));
            }
            container.addView(itemView);
        }
    }
}
