/*
 * Assigns SubscriptionPresenter's app and router fields for Dagger, one static method per field;
 * injectMembers is empty, so only those methods set anything.
 */
package com.obririo.tinychat.presentation.presenter.subscriptions;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;

import dagger.MembersInjector;

public final class SubscriptionPresenter_MembersInjector implements MembersInjector<SubscriptionPresenter> {
  @Override
  public void injectMembers(SubscriptionPresenter instance) {
    // Injection goes through the static methods below.
  }

	public SubscriptionPresenter_MembersInjector() {
	}

	public static void injectApp(SubscriptionPresenter instance, App app) {
		instance.app = app;
	}

	public static void injectRouter(SubscriptionPresenter instance, Router router) {
		instance.router = router;
	}

}
