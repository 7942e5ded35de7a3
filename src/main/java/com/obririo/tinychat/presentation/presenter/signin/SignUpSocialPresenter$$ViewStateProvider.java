package com.obririo.tinychat.presentation.presenter.signin;

import com.arellomobile.mvp.MvpView;
import com.arellomobile.mvp.ViewStateProvider;
import com.arellomobile.mvp.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.signin.SignUpSocialView$$State;

/**
 * Each call to a() returns a new SignUpSocialView$$State for SignUpSocialPresenter.
 */
public class SignUpSocialPresenter$$ViewStateProvider extends ViewStateProvider {
    public SignUpSocialPresenter$$ViewStateProvider() {
    }

    @Override
    public MvpViewState<? extends MvpView> a() {
        return new SignUpSocialView$$State();
    }
}
