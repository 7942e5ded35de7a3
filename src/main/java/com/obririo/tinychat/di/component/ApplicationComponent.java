/*
 * Application-wide injector: fills the application, component initializer and captcha navigator in
 * place, and returns App, SiteLinksDetector and CaptchaFeature instances through its three
 * getters.
 */
package com.obririo.tinychat.di.component;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.ApplinksCaptchaNavigator;
import com.obririo.tinychat.bll.CaptchaFeature;
import com.obririo.tinychat.bll.ComponentInitializer;
import com.obririo.tinychat.bll.SiteLinksDetector;

public interface ApplicationComponent {

	void injectApplication(final TinychatApplication application);
	
	void injectComponentInitializer(final ComponentInitializer componentInitializer);

	void injectApplinksCaptchaNavigator(final ApplinksCaptchaNavigator navigator);
	
	App getApp();
	
	SiteLinksDetector getSiteLinksDetector();
	
	CaptchaFeature getCaptchaFeature();
}
