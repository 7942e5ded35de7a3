package com.obririo.tinychat.presentation.presenter.profile;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;

import dagger.Lazy;
import dagger.MembersInjector;

/**
 * Writes the package-private fields directly, and each call overwrites any earlier value. The
 * fields must stay non-private for this to compile.
 */
public final class SelfProfilePresenter_MembersInjector
    implements MembersInjector<SelfProfilePresenter> {
  @Override
  public void injectMembers(SelfProfilePresenter instance) {
    // Injection goes through the static methods below.
  }


  public static void injectApp(SelfProfilePresenter instance, App app) {
    instance.app = app;
  }

  public static void injectRouter(SelfProfilePresenter instance, Router router) {
    instance.router = router;
  }

  public static void injectGiftStoreInteractor(
      SelfProfilePresenter instance, Lazy<GiftStoreInteractor> giftStoreInteractor) {
    instance.giftStoreInteractor = giftStoreInteractor;
  }
}
