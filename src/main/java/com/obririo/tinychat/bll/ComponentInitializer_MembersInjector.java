package com.obririo.tinychat.bll;

import android.app.Application;

import dagger.MembersInjector;

/**
 * Writes straight into the package-private fields, with no null checks.
 */
public final class ComponentInitializer_MembersInjector implements MembersInjector<ComponentInitializer> {

    public static void injectSiteLinksDetector(ComponentInitializer instance, SiteLinksDetector siteLinksDetector) {
        instance.siteLinksDetector = siteLinksDetector;
    }

    public static void injectApplication(ComponentInitializer instance, Application application) {
        instance.application = application;
    }
}
