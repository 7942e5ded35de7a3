/*
 * Assigns MainActivity's public injected fields directly through the static methods, while
 * injectMembers leaves the instance unchanged.
 */
package com.obririo.tinychat.activities;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.ApplinksManager;
import com.obririo.tinychat.bll.Router;

import dagger.Lazy;
import dagger.MembersInjector;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  @Override
  public void injectMembers(MainActivity instance) {
    // Injection goes through the static methods below.
  }

  public static void injectApp(MainActivity instance, App app) {
    instance.app =app;
  }

  public static void injectRouter(MainActivity instance, Router router) {
    instance.router = router;
  }

  /**
   * Stores the Lazy wrapper itself; ApplinksManager is created only when processIncomingIntent
   * calls get.
   */
  public static void injectApplinksManager(MainActivity instance, Lazy<ApplinksManager> applinksManager) {
    instance.applinksManager = applinksManager;
  }
}
