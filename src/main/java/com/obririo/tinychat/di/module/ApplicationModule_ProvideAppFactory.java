/*
 * Dagger Factory for App that needs a Context: each get() takes a Context from contextProvider,
 * hands it to the module's provideApp, and Preconditions.checkNotNull rejects a null App with a
 * NullPointerException.
 */
package com.obririo.tinychat.di.module;

import android.content.Context;

import com.obririo.tinychat.bll.App;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvideAppFactory implements Factory<App> {
  private final ApplicationModule module;

  /**
   * Queried on every get() and never stored, so each call uses whatever Context the provider
   * yields then.
   */
  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideAppFactory(ApplicationModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public App get() {
    return provideApp(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideAppFactory create(ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideAppFactory(module, contextProvider);
  }

  /**
   * Static form lets a caller that already holds a Context skip the provider.
   */
  public static App provideApp(ApplicationModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideApp(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
