/*
 * Writes app, router and storeInteractor into the presenter's fields, with one static method per
 * field. injectMembers assigns nothing itself, so each field stays null until its own static
 * method is called.
 */
package com.obririo.tinychat.presentation.presenter.gift;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;

import dagger.MembersInjector;

public final class GiftStorePresenter_MembersInjector implements MembersInjector<GiftStorePresenter> {
  @Override
  public void injectMembers(GiftStorePresenter instance) {
    // Injection goes through the static methods below.
  }

  public static void injectApp(GiftStorePresenter instance, App app) {
    instance.app = app;
  }

  public static void injectRouter(GiftStorePresenter instance, Router router) {
    instance.router = router;
  }

  public static void injectStoreInteractor(GiftStorePresenter instance,
      GiftStoreInteractor storeInteractor) {
    instance.storeInteractor = storeInteractor;
  }
}
