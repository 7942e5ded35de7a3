/*
 * Builds an ApplinksManager from four providers. The router, app and site link detector are passed
 * to the constructor, and the gift navigator provider is wrapped in a lazy holder that is set on
 * the field afterwards. Each get call creates a new manager with its own lazy holder, so managers
 * do not share gift navigators.
 */
package com.obririo.tinychat.bll;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApplinksManager_Factory implements Factory<ApplinksManager> {
  private final Provider<Router> routerProvider;

  private final Provider<App> appProvider;

  private final Provider<SiteLinksDetector> siteLinksDetectorProvider;

  private final Provider<ApplinksGiftNavigator> giftNavigatorProvider;

  public ApplinksManager_Factory(Provider<Router> routerProvider, Provider<App> appProvider,
      Provider<SiteLinksDetector> siteLinksDetectorProvider,
      Provider<ApplinksGiftNavigator> giftNavigatorProvider) {
    this.routerProvider = routerProvider;
    this.appProvider = appProvider;
    this.siteLinksDetectorProvider = siteLinksDetectorProvider;
    this.giftNavigatorProvider = giftNavigatorProvider;
  }

  @Override
  public ApplinksManager get() {
    ApplinksManager instance = new ApplinksManager(routerProvider.get(), appProvider.get(), siteLinksDetectorProvider.get());
    // The field is set only after construction, so the constructor must not use giftNavigator.
    ApplinksManager_MembersInjector.injectGiftNavigator(instance, DoubleCheck.lazy(giftNavigatorProvider));
    return instance;
  }

  public static ApplinksManager_Factory create(Provider<Router> routerProvider,
      Provider<App> appProvider, Provider<SiteLinksDetector> siteLinksDetectorProvider,
      Provider<ApplinksGiftNavigator> giftNavigatorProvider) {
    return new ApplinksManager_Factory(routerProvider, appProvider, siteLinksDetectorProvider, giftNavigatorProvider);
  }
}
