package com.obririo.tinychat.presentation.presenter.profile;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.profile.ProfileView$$State;

/**
 * Each getViewState() call returns a new ProfileView$$State, so separate calls never share one
 * state object.
 */
public class ProfilePresenter$$ViewStateProvider extends ViewStateProvider {
    @Override
    public MvpViewState<? extends MvpView> getViewState() {
        return new ProfileView$$State();
    }

}
