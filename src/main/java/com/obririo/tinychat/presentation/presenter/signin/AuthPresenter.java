/*
 * Handles the sign-in and sign-up forms. Each action checks the network, validates its fields and
 * shows progress around an asynchronous SignInInteractor call. It then maps the result either to
 * view errors or to checkPrivacyPolicy in BaseAuthPresenter, which finishes the login. signIn
 * stops at the first empty field, while signUp reports every empty field in one pass.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import air.com.tinychat.mobile.R;

import android.net.Uri;
import android.text.TextUtils;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.fragments.TosFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.presentation.view.signin.AuthView;

public class AuthPresenter extends BaseAuthPresenter<AuthView> {

    public AuthPresenter() {
        // Injection fills the router, activity and signInInteractor fields declared in
        // BaseAuthPresenter.
        TinychatApplication.graph.injectAuthPresenter(this);
    }

    public void signIn(String loginName, String password) {
        // Connectivity is checked before validation, so an offline user sees only the connection
        // error.
        if (!NetworkManager.isConnected()) {
            getViewState().showError(R.string.toasts_connection_none);
            return;
        }

        // The name is checked before the password, so with both empty only the name error appears.
        if (TextUtils.isEmpty(loginName)) {
            getViewState().showNameError(R.string.toasts_loginname_empty);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            getViewState().showPasswordError(R.string.toasts_passwd_empty);
            return;
        }
        getViewState().startProgress();
        // A null result means no usable server response. A user flagged for GDPR stops at the
        // birthdate prompt; the chosen date (loginWithBirthdate) runs the consent check.
        signInInteractor.loginTinychat(loginName, password, result -> {
            getViewState().stopProgress();
            if (result != null) {
                if (result.loggedIn) {
                    if (result.userInfo.gdprCheck) {
                        getViewState().showBirthdayRequestDialog();
                        return;
                    }
                    checkPrivacyPolicy(result);
                } else {
                    // The server's error code and message are logged at trace level before the
                    // user sees anything.
                    LOG.trace("LoginError: " + result.errorcode + " | " + result.errormsg);
                    // Only an errorcode of exactly "error" shows the server's own text; any other
                    // code, null included, shows the generic wrong-login message.
                    if ("error".equals(result.errorcode)) {
                        getViewState().showError(result.errormsg);
                    } else {
                        getViewState().showError(R.string.toasts_loginpasswd_wrong);
                    }
                }
            } else {
                getViewState().showError(R.string.toasts_login_servererror);
            }
        });
    }

    public void openTos() {
        TosFragment fragment = new TosFragment();
        router.show(fragment);
    }

    public void signUp(String loginName, String email, String birthdate, String password) {
        if (!NetworkManager.isConnected()) {
            getViewState().showError(R.string.toasts_connection_none);
            return;
        }

        // The flag collects failures instead of returning early, so an empty email and an empty
        // birthdate both get their messages at once.
        boolean validationError = false;
        if (TextUtils.isEmpty(loginName)) {
            getViewState().showNameError(R.string.toasts_loginname_empty);
            validationError = true;
        }

        if (TextUtils.isEmpty(email)) {
            getViewState().showEmailError(R.string.toasts_email_empty);
            validationError = true;
        }

        if (TextUtils.isEmpty(password)) {
            getViewState().showPasswordError(R.string.toasts_passwd_empty);
            validationError = true;
        }

        if (TextUtils.isEmpty(birthdate)) {
            getViewState().showBirthdayError(R.string.toasts_birthday_empty);
            validationError = true;
        }

        if (validationError) {
            return;
        }

        getViewState().startProgress();
        signInInteractor.registerLoginTinychat(loginName, password, email, birthdate, true, false, result -> {
            getViewState().stopProgress();
            if (result != null) {
                // Both the "success" code and loggedIn are needed; "success" with loggedIn false
                // still goes to the error branch.
                if ("success".equals(result.errorcode) && result.loggedIn) {
                    checkPrivacyPolicy(result);
                } else {
                    // An empty server message falls back to the generic server-error text, so the
                    // user never sees a blank error.
                    getViewState().showError(TextUtils.isEmpty(result.errormsg)
                            ? AppUtils.getString(R.string.toasts_login_servererror)
                            : result.errormsg);
                }
            } else {
                getViewState().showError(R.string.toasts_login_servererror);
            }
        });
    }

    public void openExternalUri(Uri uri) {
        // The URI goes straight to AppUtils.external.openInBrowser, with no connectivity check.
        AppUtils.external.openInBrowser(uri);
    }

}
