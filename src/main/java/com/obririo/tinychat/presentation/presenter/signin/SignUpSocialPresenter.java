/*
 * Runs social sign-up. After checking the connection and the birthday, it chains three interactor
 * calls (social login, birthdate update, consent check) and then completes sign-in. Each call
 * starts progress before it runs and stops it first in its callback, so no branch leaves progress
 * on. A failure ends the chain with an error. A non-empty birthdate status ends it with a logout
 * and the sign-in menu instead.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import air.com.tinychat.mobile.R;

import android.text.TextUtils;

import moxy.InjectViewState;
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
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.presentation.view.signin.SignUpSocialView;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import javax.inject.Inject;

@InjectViewState
public class SignUpSocialPresenter extends MvpPresenter<SignUpSocialView> {
	@Inject SignInInteractor signInInteractor;
	@Inject Router router;

	public SignUpSocialPresenter(){
		// Fills both @Inject fields through the app's Dagger graph; onFirstViewAttach and the
		// sign-up callbacks read them from then on.
		TinychatApplication.graph.injectSignUpSocialPresenter(this);
	}

	/**
	 * Last step of the chain. With remember-me set, the stored callback goes to finishSignIn and
	 * both values are reset for the next sign-in; otherwise the back stack restarts at chat
	 * categories.
	 */
	private void onSignInSuccess(LoginResultEntity result) {
		AccountManager.handleLoginResult(result);
		if (signInInteractor.isRememberMe()) {
			router.finishSignIn(signInInteractor.getCallback());
			signInInteractor.setRememberMe(false);
			signInInteractor.setCallback(null);
		} else {
			ChatCategoriesFragment fragment = new ChatCategoriesFragment();
			router.resetStack(fragment);
		}
		AppUtils.showToastResource(R.string.toasts_signin_success);
	}

	/**
	 * Neither check starts progress, so an early return changes nothing on the view apart from the
	 * error; TextUtils.isEmpty treats a null birthday as empty.
	 */
	public void signUp(String roomname, String birthday){
		if(!NetworkManager.isConnected()){
			getViewState().showError(R.string.toasts_connection_none);
			return;
		}
		if(TextUtils.isEmpty(birthday)){
			getViewState().showError(R.string.toasts_birthday_empty);
			return;
		}

		getViewState().startProgress();
		signInInteractor.loginWithSelectedSocial(roomname, result -> {
			getViewState().stopProgress();
			if(result != null) {
				switch (result.errorcode) {
					// Shares its handling with default: both show the server's errormsg, and only
					// "success" goes on.
					case "username_already_exist":
						getViewState().showError(result.errormsg);
						break;
					case "success":
						getViewState().startProgress();
						signInInteractor.updateBirthdate(birthday, response -> {
							getViewState().stopProgress();
							if (response != null) {
								// An empty status means the birthdate was accepted; any other text
								// logs the account out and becomes the sign-in menu's pending
								// message.
								if (response.status.isEmpty()) {
									checkPrivacyPolicy(App.getInstance().getLoginResult());
								} else {
									AccountManager.logout();
									SignInMenuFragment frag = new SignInMenuFragment();
									frag.setPendingMessage(response.status);
									router.show(frag);
								}
							} else {
								getViewState().showError(R.string.toasts_login_servererror);
							}
						});
						break;
					default:
						getViewState().showError(result.errormsg);
						break;
				}
			}else{
				getViewState().showError(R.string.toasts_login_servererror);
			}
		});
	}

	@Override
	public void onFirstViewAttach() {
		// Only Twitter and Facebook pick a layout; any other type skips the switch and only gets
		// the room name.
		switch (signInInteractor.getSocialType()){
			case Twitter:
				getViewState().showTwitterSignUp();
				break;
			case Facebook:
				getViewState().showFacebookSignUp();
				break;
		}
		getViewState().setRoomName(signInInteractor.getUsername());
	}

	/** A second start (back from the terms, or from the background) shows the social sign-up again. */
	public void onRestart(){
		onFirstViewAttach();
	}

	public void goBack(){
		router.goBack();
	}

	public void openTos(){
		router.show(new TosFragment());
	}

	/**
	 * A non-empty policy URL shows the policy screen and does not call onSignInSuccess here; a
	 * null reply, a null URL or an empty URL completes sign-in directly.
	 */
	private void checkPrivacyPolicy(LoginResultEntity result) {
		getViewState().startProgress();
		signInInteractor.checkConsentRequired(privacyPolicy -> {
			getViewState().stopProgress();
			if(privacyPolicy != null && privacyPolicy.url != null && !privacyPolicy.url.isEmpty()){
				PrivacyPolicyFragment fragment = PrivacyPolicyFragment.newInstance();
				fragment.setUrl(privacyPolicy.url);
				router.show(fragment);
			}else{
				onSignInSuccess(result);
			}
		});
	}
}
