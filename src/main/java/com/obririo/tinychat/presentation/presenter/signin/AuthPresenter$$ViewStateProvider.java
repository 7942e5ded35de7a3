/*
 * Extends moxy's ViewStateProvider, and its one override gives the sign-in view state typed as an
 * MvpViewState.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.signin.AuthView$$State;

/**
 * Each getViewState() call returns a new AuthView$$State.
 */
public class AuthPresenter$$ViewStateProvider extends ViewStateProvider {
    @Override
    public MvpViewState<? extends MvpView> getViewState() {
        return new AuthView$$State();
    }

}
