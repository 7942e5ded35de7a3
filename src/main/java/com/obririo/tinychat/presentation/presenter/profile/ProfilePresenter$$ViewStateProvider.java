package com.obririo.tinychat.presentation.presenter.profile;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.profile.ProfileView$$State;

/**
 * Each a() call returns a new ProfileView$$State, so separate calls never share one state object.
 */
public class ProfilePresenter$$ViewStateProvider extends ViewStateProvider {
    @Override
    public MvpViewState<? extends MvpView> a() {
        return new ProfileView$$State();
    }

}
