/*
 * Adds per-field validation errors and the birthday prompt to BaseAuthView's progress and general
 * error calls, so one view receives both field-level and screen-level feedback.
 */
package com.obririo.tinychat.presentation.view.signin;

/**
 * The sign-in and sign-up form. Field errors take a string resource id. The birthday request
 * dialog is shown when the server asks for the user's birthday (the GDPR age check); its answer
 * goes back to the presenter's loginWithBirthdate.
 */
public interface AuthView extends BaseAuthView {
    void showNameError(int errorResId);

    void showEmailError(int errorResId);

    void showPasswordError(int errorResId);

    void showBirthdayError(int errorResId);

    void showBirthdayRequestDialog();
}
