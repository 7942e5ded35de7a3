/*
 * Gives Moxy the view state for SubscriptionsPresenter, so SubscriptionsView calls pass through a
 * SubscriptionsView$$State instance instead of reaching the view directly.
 */
package com.obririo.tinychat.presentation.presenter.subscriptions;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.subscriptions.SubscriptionsView$$State;

/**
 * Each call to getViewState() returns a new SubscriptionsView$$State for SubscriptionsPresenter.
 */
public class SubscriptionsPresenter$$ViewStateProvider extends ViewStateProvider {
    public SubscriptionsPresenter$$ViewStateProvider() {
    }

    @Override
    public MvpViewState<? extends MvpView> getViewState() {
        return new SubscriptionsView$$State();
    }
}
