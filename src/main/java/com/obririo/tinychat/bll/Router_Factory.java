/*
 * Dagger factory for Router: each get() fetches the activity and fragment manager from their
 * providers and builds a new Router.
 */
package com.obririo.tinychat.bll;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Router_Factory implements Factory<Router> {
  private final Provider<Activity> activityProvider;

  private final Provider<FragmentManager> fragmentManagerProvider;

  public Router_Factory(
      Provider<Activity> activityProvider,
      Provider<FragmentManager> fragmentManagerProvider) {
    this.activityProvider = activityProvider;
    this.fragmentManagerProvider = fragmentManagerProvider;
  }

  @Override
  public Router get() {
    return new Router(activityProvider.get(), fragmentManagerProvider.get());
  }

  /**
   * Only wraps the two providers; nothing is fetched from them until get() is called.
   */
  public static Router_Factory create(
      Provider<Activity> activityProvider,
      Provider<FragmentManager> fragmentManagerProvider) {
    return new Router_Factory(activityProvider, fragmentManagerProvider);
  }
}
