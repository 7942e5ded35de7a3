/*
 * Lets the dependency container set TinychatApplication's package-private app field from outside
 * the class, through a static setter instead of the interface method.
 */
package com.obririo.tinychat;

import com.obririo.tinychat.bll.App;

import dagger.MembersInjector;

/**
 * injectMembers assigns nothing; the field is set only through the static method below, which
 * DaggerApplicationComponent calls.
 */
public final class TinychatApplication_MembersInjector implements MembersInjector<TinychatApplication> {
  @Override
  public void injectMembers(TinychatApplication instance) {
    // Injection goes through the static method below.
  }

  public static void injectApp(TinychatApplication instance, App app) {
    instance.app = app;
  }
}
