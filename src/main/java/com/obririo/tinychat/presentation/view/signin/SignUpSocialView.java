/*
 * Extends MvpView directly, not BaseAuthView. showTwitterSignUp and showFacebookSignUp pick which
 * provider's version of the screen appears.
 */
package com.obririo.tinychat.presentation.view.signin;

import moxy.MvpView;

/**
 * Finishing a social sign-up: the suggested room name, the Twitter or Facebook look of the
 * screen, progress, and errors shown at the sign-up button.
 */
public interface SignUpSocialView extends MvpView {
    void setRoomName(String name);

    void showError(String message);

    void showError(int messageResId);

    void startProgress();

    void stopProgress();

    void showTwitterSignUp();

    void showFacebookSignUp();
}
