/*
 * Handles what happens after the user accepts or declines the privacy policy. Accepting passes
 * onSignInSuccess to App as a callback. When the login result arrives, the account is recorded,
 * and then either a remember-me sign-in is finished through the router or the stack is reset to
 * chat categories. Declining logs out and returns to the sign-in menu. The constructor asks the
 * injection graph to fill the router and interactor fields, and every handler below relies on
 * them.
 */
package com.obririo.tinychat.presentation.presenter;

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
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.view.PrivacyPolicyView;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

public class PrivacyPolicyPresenter extends MvpPresenter<PrivacyPolicyView> {
    Router router;
    Activity activity;
    SignInInteractor signInInteractor;

    public PrivacyPolicyPresenter() {
        TinychatApplication.graph.injectPrivacyPolicyPresenter(this);
    }

    public void acceptPrivacyPolicy() {
        App.getInstance().acceptPrivacyPolicy(entity -> onSignInSuccess(entity));
    }

    private void onSignInSuccess(LoginResultEntity loginEntity) {
        AccountManager.handleLoginResult(loginEntity);

        // The remember-me flag and its callback are cleared after use, so a later sign-in cannot
        // finish through a stale callback.
        if (signInInteractor.isRememberMe()) {
            router.finishSignIn(signInInteractor.getCallback());
            signInInteractor.setRememberMe(false);
            signInInteractor.setCallback(null);
        } else {
            openChatCategories();
        }

        // The toast appears on both branches, after navigation has started.
        AppUtils.showToastResource(R.string.toasts_signin_success);
    }

    public void showSignInMenu() {
        // The sign-in menu is opened only when goBack() returns false, as the only screen.
        boolean reset = router.goBack();

        if (!reset) {
            AccountManager.logout();
            router.resetStack(SignInMenuFragment.newInstance());
        }
    }

    private void openChatCategories() {
        ChatCategoriesFragment fragment = new ChatCategoriesFragment();
        router.resetStack(fragment);
    }

    /**
     * showSignInMenu logs out a second time only when goBack returns false.
     */
    public void declinePrivacyPolicy() {
        AccountManager.logout();
        showSignInMenu();
    }
}
