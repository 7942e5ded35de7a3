/*
 * injectMembers does nothing here; BaseFragment.router is set only by calling the static
 * injectRouter directly.
 */
package com.obririo.tinychat.fragments;

import com.obririo.tinychat.bll.Router;

import dagger.MembersInjector;

public final class BaseFragment_MembersInjector implements MembersInjector<BaseFragment> {
  @Override
  public void injectMembers(BaseFragment instance) {
    // Injection goes through the static methods below.
  }

  /**
   * Overwrites any earlier router; goBack and toolbar navigation read it.
   */
  public static void injectRouter(BaseFragment instance, Router router) {
    instance.router = router;
  }
}
