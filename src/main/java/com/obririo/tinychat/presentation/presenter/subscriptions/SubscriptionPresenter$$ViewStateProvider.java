package com.obririo.tinychat.presentation.presenter.subscriptions;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.subscriptions.SubscriptionView$$State;

/**
 * Each call to a() returns a new SubscriptionView$$State for SubscriptionPresenter.
 */
public class SubscriptionPresenter$$ViewStateProvider extends ViewStateProvider {
    public SubscriptionPresenter$$ViewStateProvider() {
    }

    @Override
    public MvpViewState<? extends MvpView> a() {
        return new SubscriptionView$$State();
    }
}
