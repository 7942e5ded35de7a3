/*
 * Sets the lazy gift navigator field on an existing ApplinksManager, wrapping the provider in a
 * new caching lazy holder on each injectMembers call, so the navigator is not created until its
 * first get. The static method writes the field directly.
 */
package com.obririo.tinychat.bll;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

public final class ApplinksManager_MembersInjector implements MembersInjector<ApplinksManager> {
  private final Provider<ApplinksGiftNavigator> giftNavigatorProvider;

  public ApplinksManager_MembersInjector(
      Provider<ApplinksGiftNavigator> giftNavigatorProvider) {
    this.giftNavigatorProvider = giftNavigatorProvider;
  }

  @Override
  public void injectMembers(ApplinksManager instance) {
    injectGiftNavigator(instance, DoubleCheck.lazy(giftNavigatorProvider));
  }

  public static void injectGiftNavigator(ApplinksManager instance,
      Lazy<ApplinksGiftNavigator> giftNavigator) {
    instance.giftNavigator = giftNavigator;
  }
}
