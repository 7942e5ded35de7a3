/*
 * Dagger Factory for FragmentManager backed by one ActivityModule, whose null-checked
 * provideFragmentManager result it returns.
 */
package com.obririo.tinychat.di.module;

import androidx.fragment.app.FragmentManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityModule_ProvideFragmentManagerFactory implements Factory<FragmentManager> {
  private final ActivityModule module;

  public ActivityModule_ProvideFragmentManagerFactory(ActivityModule module) {
    this.module = module;
  }

  @Override
  public FragmentManager get() {
    // Each get() goes back to the module, which asks the activity again, so repeated calls never
    // reuse an earlier manager.
    return provideFragmentManager(module);
  }

  public static ActivityModule_ProvideFragmentManagerFactory create(ActivityModule module) {
    return new ActivityModule_ProvideFragmentManagerFactory(module);
  }

  /**
   * A null manager fails here with a NullPointerException.
   */
  public static FragmentManager provideFragmentManager(ActivityModule instance) {
    return Preconditions.checkNotNull(instance.provideFragmentManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
