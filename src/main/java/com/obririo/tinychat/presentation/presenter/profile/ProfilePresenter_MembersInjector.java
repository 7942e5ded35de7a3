/*
 * Static helpers write straight into the package-private fields of ProfilePresenter, which works
 * only because both classes share this package. Each helper fills one field and overwrites any
 * earlier value.
 */
package com.obririo.tinychat.presentation.presenter.profile;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;

import dagger.Lazy;
import dagger.MembersInjector;

public final class ProfilePresenter_MembersInjector
    implements MembersInjector<ProfilePresenter> {
  @Override
  public void injectMembers(ProfilePresenter instance) {
    // Injection goes through the static methods below.
  }


  public static void injectApp(ProfilePresenter instance, App app) {
    instance.app = app;
  }

  public static void injectRouter(ProfilePresenter instance, Router router) {
    instance.router = router;
  }

  public static void injectGiftStoreInteractor(ProfilePresenter instance, Lazy<GiftStoreInteractor> giftStoreInteractor) {
    instance.giftStoreInteractor = giftStoreInteractor;
  }
}
