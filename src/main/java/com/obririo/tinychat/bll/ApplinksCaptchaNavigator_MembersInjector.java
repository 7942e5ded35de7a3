/*
 * Sets the captchaFeature field of an ApplinksCaptchaNavigator, asking the provider on each
 * injectMembers call. The static injectCaptchaFeature writes the public field directly and needs
 * no injector instance.
 */
package com.obririo.tinychat.bll;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ApplinksCaptchaNavigator_MembersInjector implements MembersInjector<ApplinksCaptchaNavigator> {
  private final Provider<CaptchaFeature> captchaFeatureProvider;

  public ApplinksCaptchaNavigator_MembersInjector(Provider<CaptchaFeature> captchaFeatureProvider) {
    this.captchaFeatureProvider = captchaFeatureProvider;
  }

  @Override
  public void injectMembers(ApplinksCaptchaNavigator instance) {
    injectCaptchaFeature(instance, captchaFeatureProvider.get());
  }

  public static void injectCaptchaFeature(ApplinksCaptchaNavigator instance,
      CaptchaFeature captchaFeature) {
    instance.captchaFeature = captchaFeature;
  }
}
