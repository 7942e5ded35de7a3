/*
 * Writes the presenter's dependencies into its router, activity and signInInteractor fields, with
 * one static method per field. injectMembers assigns nothing itself, so each field stays null
 * until its own static method is called.
 */
package com.obririo.tinychat.presentation.presenter;

import android.app.Activity;

import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.SignInInteractor;

import dagger.MembersInjector;

public final class PrivacyPolicyPresenter_MembersInjector implements MembersInjector<PrivacyPolicyPresenter> {
  @Override
  public void injectMembers(PrivacyPolicyPresenter instance) {
    // Injection goes through the static methods below.
  }

  public static void injectRouter(PrivacyPolicyPresenter instance, Router router) {
    instance.router = router;
  }

  public static void injectActivity(PrivacyPolicyPresenter instance, Activity activity) {
    instance.activity = activity;
  }

  public static void injectSignInInteractor(PrivacyPolicyPresenter instance, SignInInteractor signInInteractor) {
    instance.signInInteractor = signInInteractor;
  }
}
