/*
 * Sets SignUpSocialPresenter's two package-visible @Inject fields for Dagger: each static method
 * writes one field, and injectMembers writes none.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.SignInInteractor;

import dagger.MembersInjector;

public final class SignUpSocialPresenter_MembersInjector implements MembersInjector<SignUpSocialPresenter> {
  @Override
  public void injectMembers(SignUpSocialPresenter instance) {
    // Injection goes through the static methods below.
  }

	public SignUpSocialPresenter_MembersInjector() {
	}

	/**
	 * A plain field write with no null check.
	 */
	public static void injectSignInInteractor(SignUpSocialPresenter instance, SignInInteractor signInInteractor) {
		instance.signInInteractor = signInInteractor;
	}

	public static void injectRouter(SignUpSocialPresenter instance, Router router) {
		instance.router = router;
	}

}
