/*
 * Assigns SubscriptionsPresenter's app and router fields for Dagger, one static method per field;
 * injectMembers is empty, so only those methods set anything.
 */
package com.obririo.tinychat.presentation.presenter.subscriptions;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;

import dagger.MembersInjector;

public final class SubscriptionsPresenter_MembersInjector implements MembersInjector<SubscriptionsPresenter> {
  @Override
  public void injectMembers(SubscriptionsPresenter instance) {
    // Injection goes through the static methods below.
  }

	public SubscriptionsPresenter_MembersInjector() {
	}

	public static void injectApp(SubscriptionsPresenter instance, App app) {
		instance.app = app;
	}

	public static void injectRouter(SubscriptionsPresenter instance, Router router) {
		instance.router = router;
	}

}
