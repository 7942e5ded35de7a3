/*
 * Holds the login steps shared by the auth presenters once credentials are accepted.
 * checkPrivacyPolicy asks the interactor whether consent is needed. If it is, it shows the privacy
 * policy with the returned URL and stops there; otherwise it calls onLoginSuccess, which records
 * the result and navigates. loginWithBirthdate resumes a login that was paused for a birthdate and
 * goes through the same consent check. The router, activity and signInInteractor fields are
 * assigned by BaseAuthPresenter_MembersInjector.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import air.com.tinychat.mobile.R;

import android.app.Activity;

import moxy.MvpPresenter;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.AccountManager;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.SignInInteractor;
import com.obririo.tinychat.dal.LoginResultEntity;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.PrivacyPolicyFragment;
import com.obririo.tinychat.fragments.TosFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.view.signin.BaseAuthView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseAuthPresenter<View extends BaseAuthView> extends MvpPresenter<View> {

    /**
     * One logger named after the base class, used by the subclasses too.
     */
    protected static final Logger LOG = LoggerFactory.getLogger(BaseAuthPresenter.class);
    Router router;
    Activity activity;
    SignInInteractor signInInteractor;

    /**
     * The login result for the consent check is read from App, not passed in, so a login must
     * already have stored one.
     */
    public void loginWithBirthdate(String birthdate) {
        getViewState().startProgress();
        signInInteractor.updateBirthdate(birthdate, status -> {
            getViewState().stopProgress();
            if (status != null) {
                // An empty status means the update worked; any non-empty text is shown as the
                // error and the session is logged out.
                if (status.status.isEmpty()) {
                    checkPrivacyPolicy(App.getInstance().getLoginResult());
                } else {
                    getViewState().showError(status.status);
                    AccountManager.logout();
                }
            } else {
                getViewState().showError(R.string.toasts_login_servererror);
            }
        });
    }

    private void onLoginSuccess(LoginResultEntity loginResultEntity) {
        // The login result is handed to AccountManager before any navigation.
        AccountManager.handleLoginResult(loginResultEntity);

        // With remember-me set, sign-in finishes through the stored callback; the flag and
        // callback are then cleared so a later login does not reuse them.
        if (signInInteractor.isRememberMe()) {
            router.finishSignIn(signInInteractor.getCallback());
            signInInteractor.setRememberMe(false);
            signInInteractor.setCallback(null);
        } else {
            // Passing false makes navigateAfterLogin reset the stack to the chat categories.
            navigateAfterLogin(false);
        }
        // The success toast shows on both navigation paths.
        AppUtils.showToastResource(R.string.toasts_signin_success);
    }

    protected void checkPrivacyPolicy(LoginResultEntity loginResultEntity) {
        getViewState().startProgress();
        signInInteractor.checkConsentRequired(consentRequired -> {
            getViewState().stopProgress();
            // A non-empty consent URL means the privacy policy must be accepted first
            if (consentRequired != null && consentRequired.url != null && !consentRequired.url.isEmpty()) {
                PrivacyPolicyFragment fragment = PrivacyPolicyFragment.newInstance();
                fragment.setUrl(consentRequired.url);
                router.show(fragment);
            } else {
                onLoginSuccess(loginResultEntity);
            }
        });
    }

    /**
     * With fromLogin true, it shows the categories directly if the terms are signed, or else the
     * terms screen with categories as its target; with false, the stack is reset to the
     * categories.
     */
    protected void navigateAfterLogin(boolean fromLogin) {
        ChatCategoriesFragment categoriesFragment = new ChatCategoriesFragment();
        if (fromLogin) {
            if (TinychatApplication.getSignTermsOfService()) {
                router.show(categoriesFragment);
            } else {
                TosFragment tosFragment = new TosFragment();
                tosFragment.setTargetFragment(categoriesFragment);
                router.show(tosFragment);
            }
        } else {
            router.resetStack(categoriesFragment);
        }
    }

}
