/*
 * Dagger members injector for ComponentInitializer. injectMembers takes one value from each
 * provider and writes it straight into the target's package-private fields. The static inject
 * methods let generated code set each field on its own.
 */
package com.obririo.tinychat.bll;

import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ComponentInitializer_MembersInjector implements MembersInjector<ComponentInitializer> {
    private final Provider<SiteLinksDetector> siteLinksDetectorProvider;
    private final Provider<Application> applicationProvider;

    public ComponentInitializer_MembersInjector(Provider<SiteLinksDetector> siteLinksDetectorProvider,
            Provider<Application> applicationProvider) {
        this.siteLinksDetectorProvider = siteLinksDetectorProvider;
        this.applicationProvider = applicationProvider;
    }

    @Override
    public void injectMembers(ComponentInitializer instance) {
        // The providers are asked again on every injection, so what each call receives depends on
        // how they are scoped.
        injectSiteLinksDetector(instance, siteLinksDetectorProvider.get());
        injectApplication(instance, applicationProvider.get());
    }

    public static void injectSiteLinksDetector(ComponentInitializer instance, SiteLinksDetector siteLinksDetector) {
        instance.siteLinksDetector = siteLinksDetector;
    }

    public static void injectApplication(ComponentInitializer instance, Application application) {
        instance.application = application;
    }
}
