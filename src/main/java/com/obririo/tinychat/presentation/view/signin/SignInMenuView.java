/*
 * Extends BaseAuthView with error calls tied to each social button, plus the birthday prompt; each
 * social error comes in text and resource-id forms, like showError.
 */
package com.obririo.tinychat.presentation.view.signin;

/**
 * The sign-in menu. Errors are shown at the button whose flow failed: showError at the sign-in
 * button, the others at the Twitter or Facebook button. The birthday request dialog answers the
 * server's GDPR age check.
 */
public interface SignInMenuView extends BaseAuthView {
    void showTwitterError(String message);

    void showTwitterError(int messageResId);

    void showFacebookError(String message);

    void showFacebookError(int messageResId);

    void showRequestBirthdayDialog();
}
