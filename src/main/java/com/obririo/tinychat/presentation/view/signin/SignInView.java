/*
 * Lists every call the sign-in screen answers: progress, a message per button in text and
 * resource-id forms, per-field errors by resource id, and the birthday prompt. It extends MvpView
 * directly, so it shares no contract with BaseAuthView.
 */
package com.obririo.tinychat.presentation.view.signin;

import moxy.MvpView;

/**
 * The legacy all-in-one sign-in screen. Messages are shown at the Facebook, Twitter or sign-in
 * button, each as a ready text or as a string resource id (the *Res forms).
 */
public interface SignInView extends MvpView {
    void startProgress();

    void stopProgress();

    void showFacebookMessage(String message);

    void showFacebookMessageRes(int messageResId);

    void showTwitterMessage(String message);

    void showTwitterMessageRes(int messageResId);

    void showSignInMessage(String message);

    void showSignInMessageRes(int messageResId);

    void showNameError(int errorResId);

    void showEmailError(int errorResId);

    void showPasswordError(int errorResId);

    void showBirthdayError(int errorResId);

    void showBirthdayRequestDialog();
}
