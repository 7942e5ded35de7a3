/*
 * Static, generic helpers assign the three package-private fields of BaseAuthPresenter. The type
 * parameter lets the same helper take a presenter for any BaseAuthView subtype. Each helper sets
 * exactly one field and replaces whatever it held before.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import android.app.Activity;

import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.SignInInteractor;
import com.obririo.tinychat.presentation.view.signin.BaseAuthView;

import dagger.MembersInjector;

public final class BaseAuthPresenter_MembersInjector<View extends BaseAuthView>
    implements MembersInjector<BaseAuthPresenter<View>> {
  @Override
  public void injectMembers(BaseAuthPresenter<View> instance) {
    // Injection goes through the static methods below.
  }


  /**
   * Sets the router that the consent, login-success and navigation steps use.
   */
  public static <View extends BaseAuthView> void injectRouter(
      BaseAuthPresenter<View> instance, Router router) {
    instance.router = router;
  }

  public static <View extends BaseAuthView> void injectActivity(
      BaseAuthPresenter<View> instance, Activity activity) {
    instance.activity = activity;
  }

  /**
   * Sets the interactor that every login, registration, birthdate and consent call goes through.
   */
  public static <View extends BaseAuthView> void injectSignInInteractor(
      BaseAuthPresenter<View> instance, SignInInteractor signInInteractor) {
    instance.signInInteractor = signInInteractor;
  }
}
