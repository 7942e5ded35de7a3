/*
 * Dagger factory that builds a new SignInInteractor on each get(), asking the App provider for its
 * App at that call rather than when the factory is created.
 */
package com.obririo.tinychat.bll.interactors;

import com.obririo.tinychat.bll.App;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SignInInteractor_Factory implements Factory<SignInInteractor> {
  private final Provider<App> appProvider;

  public SignInInteractor_Factory(Provider<App> appProvider) {
    this.appProvider = appProvider;
  }

  @Override
  public SignInInteractor get() {
    return new SignInInteractor(appProvider.get());
  }

  public static SignInInteractor_Factory create(Provider<App> appProvider) {
    return new SignInInteractor_Factory(appProvider);
  }
}
