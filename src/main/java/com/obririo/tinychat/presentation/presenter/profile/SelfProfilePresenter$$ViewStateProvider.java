package com.obririo.tinychat.presentation.presenter.profile;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.profile.SelfProfileView$$State;

public class SelfProfilePresenter$$ViewStateProvider extends ViewStateProvider {
    @Override
    public MvpViewState<? extends MvpView> a() {
        // Each a() call returns a new SelfProfileView$$State.
        return new SelfProfileView$$State();
    }

}
