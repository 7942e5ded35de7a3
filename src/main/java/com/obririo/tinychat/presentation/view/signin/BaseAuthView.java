/*
 * Holds the calls every auth screen must answer, so shared code can show progress and errors
 * without knowing which screen it is driving.
 */
package com.obririo.tinychat.presentation.view.signin;

import moxy.MvpView;

/**
 * Shared by the views of BaseAuthPresenter's subclasses: progress while a request runs, and an
 * error shown as a ready message or as a string resource id.
 */
public interface BaseAuthView extends MvpView {
    void startProgress();

    void stopProgress();

    void showError(String message);

    void showError(int messageResId);
}
