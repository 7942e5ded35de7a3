/*
 * Supplies the view state Moxy uses for SignUpSocialPresenter, so every SignUpSocialView call goes
 * through a SignUpSocialView$$State object instead of reaching the view directly.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import moxy.MvpView;
import moxy.ViewStateProvider;
import moxy.viewstate.MvpViewState;
import com.obririo.tinychat.presentation.view.signin.SignUpSocialView$$State;

/**
 * Each call to getViewState() returns a new SignUpSocialView$$State for SignUpSocialPresenter.
 */
public class SignUpSocialPresenter$$ViewStateProvider extends ViewStateProvider {
    public SignUpSocialPresenter$$ViewStateProvider() {
    }

    @Override
    public MvpViewState<? extends MvpView> getViewState() {
        return new SignUpSocialView$$State();
    }
}
