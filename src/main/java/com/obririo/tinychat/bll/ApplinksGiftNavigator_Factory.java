/*
 * Builds an ApplinksGiftNavigator from a router provider and a gift store interactor provider,
 * asking both providers again on each get call, so every call yields a new navigator. create is a
 * static shortcut for the constructor.
 */
package com.obririo.tinychat.bll;

import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApplinksGiftNavigator_Factory implements Factory<ApplinksGiftNavigator> {
  private final Provider<Router> routerProvider;

  private final Provider<GiftStoreInteractor> giftStoreInteractorProvider;

  public ApplinksGiftNavigator_Factory(Provider<Router> routerProvider,
      Provider<GiftStoreInteractor> giftStoreInteractorProvider) {
    this.routerProvider = routerProvider;
    this.giftStoreInteractorProvider = giftStoreInteractorProvider;
  }

  @Override
  public ApplinksGiftNavigator get() {
    // Arguments follow the navigator constructor's order: router first, then interactor.
    return new ApplinksGiftNavigator(routerProvider.get(), giftStoreInteractorProvider.get());
  }

  public static ApplinksGiftNavigator_Factory create(Provider<Router> routerProvider,
      Provider<GiftStoreInteractor> giftStoreInteractorProvider) {
    return new ApplinksGiftNavigator_Factory(routerProvider, giftStoreInteractorProvider);
  }
}
