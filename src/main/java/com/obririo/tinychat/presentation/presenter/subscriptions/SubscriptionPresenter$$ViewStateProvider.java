/*
 * Gives Moxy the view state for SubscriptionPresenter, so SubscriptionView calls pass through a
 * SubscriptionView$$State instance instead of reaching the view directly.
 */
package com.obririo.tinychat.presentation.presenter.subscriptions;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.subscriptions.SubscriptionView$$State;

/**
 * Each call to getViewState() returns a new SubscriptionView$$State for SubscriptionPresenter.
 */
public class SubscriptionPresenter$$ViewStateProvider extends ViewStateProvider {
    public SubscriptionPresenter$$ViewStateProvider() {
    }

    @Override
    public MvpViewState<? extends MvpView> getViewState() {
        return new SubscriptionView$$State();
    }
}
