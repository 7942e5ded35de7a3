package com.obririo.tinychat.presentation.presenter.subscriptions;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.subscriptions.SubscriptionsView$$State;

/**
 * Each call to a() returns a new SubscriptionsView$$State for SubscriptionsPresenter.
 */
public class SubscriptionsPresenter$$ViewStateProvider extends ViewStateProvider {
    public SubscriptionsPresenter$$ViewStateProvider() {
    }

    @Override
    public MvpViewState<? extends MvpView> a() {
        return new SubscriptionsView$$State();
    }
}
