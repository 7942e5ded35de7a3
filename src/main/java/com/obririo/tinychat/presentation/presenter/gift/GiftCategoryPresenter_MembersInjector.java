/*
 * Writes the router and storeInteractor into the presenter's fields, with one static method per
 * field. injectMembers assigns nothing itself, so each field stays null until its own static
 * method is called.
 */
package com.obririo.tinychat.presentation.presenter.gift;

import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;

import dagger.MembersInjector;

public final class GiftCategoryPresenter_MembersInjector implements MembersInjector<GiftCategoryPresenter> {
  @Override
  public void injectMembers(GiftCategoryPresenter instance) {
    // Injection goes through the static methods below.
  }

  public static void injectRouter(GiftCategoryPresenter instance, Router router) {
    instance.router = router;
  }

  public static void injectStoreInteractor(GiftCategoryPresenter instance,
      GiftStoreInteractor storeInteractor) {
    instance.storeInteractor = storeInteractor;
  }
}
