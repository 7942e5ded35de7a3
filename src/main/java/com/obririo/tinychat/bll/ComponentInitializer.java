/*
 * Starts app-wide components after dependency injection. The constructor has the container fill
 * siteLinksDetector and application, and initialize then sets up Moxy, native libraries, the
 * screen receiver, networking, logging, site routes and the Twitter SDK. Site routes are loaded on
 * the calling thread first and then fetched on a background thread.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.app.Application;

import moxy.MvpFacade;
import com.obririo.tinychat.di.DependencyContainer;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.LogConfiguration;
import com.obririo.tinychat.os.NativeLoader;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.os.ScreenReceiver;
import com.obririo.tinychat.os.ThreadPool;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

public class ComponentInitializer {

    /**
     * Package-private so the generated members injector can assign it directly.
     */
    SiteLinksDetector siteLinksDetector;
    Application application;

    /**
     * initialize uses both fields without null checks, so this inject call has to set them before
     * initialize runs.
     */
    public ComponentInitializer(DependencyContainer dependencyContainer) {
        dependencyContainer.injectComponentInitializer(this);
    }

    public void initialize() {


        MvpFacade.init();

        NativeLoader.loadLibraries(application.getApplicationContext());
        ScreenReceiver.register();
        NetworkManager.initialize();
        LogConfiguration.configure(application.getApplicationContext());

        // The synchronous load finishes before the background fetch is queued.
        siteLinksDetector.loadSiteRoutes();
        ThreadPool.execute(() -> siteLinksDetector.fetchSiteRoutes());

        TwitterAuthConfig authConfig = new TwitterAuthConfig
                (AppUtils.getString(R.string.twitter_api_consumerkey),
                        AppUtils.getString(R.string.twitter_api_consumersecret));

        TwitterConfig.Builder builder = new TwitterConfig.Builder(application);

        builder.twitterAuthConfig(authConfig);
        Twitter.initialize(builder.build());
    }
}
