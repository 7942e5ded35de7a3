package com.obririo.tinychat.presentation.presenter.signin;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.signin.AuthView$$State;

/**
 * Each a() call returns a new AuthView$$State.
 */
public class AuthPresenter$$ViewStateProvider extends ViewStateProvider {
    @Override
    public MvpViewState<? extends MvpView> a() {
        return new AuthView$$State();
    }

}
