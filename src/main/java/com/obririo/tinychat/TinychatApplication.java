/*
 * Holds the process-wide state that the rest of the app reads statically. onCreate runs in a fixed
 * order: it records the instance and the application context, builds the DependencyContainer, then
 * runs ComponentInitializer. Later, the first activity calls postInitApplication, which has the
 * container inject the App field. The remaining static getters all go through applicationContext,
 * so they work only after onCreate has run. They derive the app name, package ID, version,
 * user-agent string and cache folder, and they keep the terms-of-service agreement as a boolean in
 * the default SharedPreferences.
 */
package com.obririo.tinychat;

import air.com.tinychat.mobile.R;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.ComponentInitializer;
import com.obririo.tinychat.di.DependencyContainer;
import com.obririo.tinychat.os.AppUtils;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide entry point named in the manifest. onCreate fills the static fields below
 * before anything else runs, so every other class may read them without a null check once the
 * application exists.
 */
public class TinychatApplication extends Application {
    public static final Logger LOG = LoggerFactory.getLogger(TinychatApplication.class);

    /**
     * Key in the default SharedPreferences; true once the user has agreed to the terms of
     * service.
     */
    private static final String PREF_TERMS_OF_SERVICE_SIGNED = "terms_of_service_signed";

    /**
     * Built in onCreate and kept for the life of the process.
     */
    public static DependencyContainer graph;
    /**
     * Set in onCreate from getApplicationContext. AppUtils and every static getter here resolve
     * resources, preferences and system services through it.
     */
    public static Context applicationContext;

    /**
     * Lets the static postInitApplication reach the one live application object.
     */
    private static TinychatApplication instance;

    /**
     * Set by TinychatApplication_MembersInjector from postInitApplication. Holding it keeps the App
     * and its native instance for the life of the process.
     */
    @Inject
    App app;

    /**
     * An instance field on the single application object, so it resets only when a new process
     * starts.
     */
    private boolean postInitDone;

    /**
     * The container must exist before ComponentInitializer, which injects itself from it. The
     * initializer loads the native library, so it has to finish before the first App is built.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must be set before the container is built, because any class that reads
        // applicationContext during its own setup needs it. One example is AppUtils, whose static
        // initializer reads display metrics through it.
        applicationContext = getApplicationContext();
        graph = new DependencyContainer(this);
        new ComponentInitializer(graph).initialize();
    }

    /**
     * Runs from the first activity's onCreate, after its component is attached. Only the first
     * call injects the application; later calls, from recreated activities, do nothing.
     */
    public static void postInitApplication() {
        // Reads instance, so a call made before onCreate has run would throw NullPointerException.
        if (instance.postInitDone) {
            return;
        }
        instance.postInitDone = true;
        graph.injectApplication(instance);
    }

    /**
     * The custom app-link scheme, compared case-insensitively, so "Tinychat" matches
     * tinychat://... links.
     */
    public static String getApplicationName() {
        return getAppResources().getString(R.string.app_name);
    }

    public static String getApplicationID() {
        return applicationContext.getPackageName();
    }

    public static Resources getAppResources() {
        return applicationContext.getResources();
    }

    /**
     * The folder the native engine may write its temporary and session files to.
     */
    public static String getTempDir() {
        return AppUtils.getCacheDirPath(applicationContext);
    }

    /**
     * For example "Tinychat/1.0 (Android 14; Google Pixel 7)".
     */
    public static String getAppUserAgent() {
        // The version comes from getAppVersionShortTitle, so an unreadable package leaves an empty
        // version between the slash and the opening parenthesis.
        return String.format("%s/%s (Android %s; %s %s)",
                getApplicationName(),
                getAppVersionShortTitle(),
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                Build.MODEL);
    }

    /**
     * The manifest's versionName, or an empty string when the package cannot be read.
     */
    public static String getAppVersionShortTitle() {
        try {
            // Flags 0 request only the basic PackageInfo fields, and versionName is among them.
            PackageInfo info = applicationContext.getPackageManager().getPackageInfo(getApplicationID(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error(e.getMessage(), e);
            return "";
        }
    }

    /**
     * HTML, loaded as is into the terms-of-service WebView.
     */
    public static String getTermsOfServiceText() {
        return getAppResources().getString(R.string.terms_of_service_text);
    }

    public static boolean getSignTermsOfService() {
        // A missing key reads as false, so a fresh install or cleared data counts as not yet
        // agreed.
        return PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .getBoolean(PREF_TERMS_OF_SERVICE_SIGNED, false);
    }

    /**
     * The agreement is kept across restarts and is never withdrawn.
     */
    public static void signTermsOfService() {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so an
        // immediate getSignTermsOfService call already returns true.
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                .putBoolean(PREF_TERMS_OF_SERVICE_SIGNED, true)
                .apply();
    }
}
