/*
 * Finds the package name of an installed browser that offers the Custom Tabs service and caches
 * the answer in a static field. It resolves which apps handle an https VIEW intent, keeps those
 * that also answer a Custom Tabs connection-service intent, and picks one by a fixed preference
 * order.
 */
package com.obririo.tinychat.bll;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

public class CustomTabsHelper {

    /**
     * A non-null result is returned at once on later calls. A null result is not treated as
     * cached, so the lookup repeats until a provider is found.
     */
    private static String cachedPackage;

    private CustomTabsHelper () {}


    public static String getCustomTabsPackage(Context context) {

        if(cachedPackage != null) {
            return cachedPackage;
        }

        PackageManager pm = context.getPackageManager();

        // Get default VIEW intent handler.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
        ResolveInfo chromeDefaultEntry = pm.resolveActivity(browserIntent, 0);

        String defaultViewHandlerPackageName = null;

        if (chromeDefaultEntry != null) {
            defaultViewHandlerPackageName = chromeDefaultEntry.activityInfo.packageName;
        }

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(browserIntent, 0);
        List<String> packagesSupportingCustomTabs = new ArrayList<>();

        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);

            // A package counts only if it also resolves the Custom Tabs connection service.
            if (pm.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        // Order of choice: no provider gives null, and exactly one is used as found. With several,
        // the default VIEW handler wins if it is among them, and after that the listed Chrome
        // channels in turn. Example: two providers, a default handler not among them and Chrome
        // stable installed give "com.android.chrome". If none of these match, the result stays
        // null.
        if (packagesSupportingCustomTabs.isEmpty()) {
            cachedPackage = null;
        } else if (packagesSupportingCustomTabs.size() == 1) {
            cachedPackage = packagesSupportingCustomTabs.get(0);
        } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
            cachedPackage = defaultViewHandlerPackageName;
        } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
            cachedPackage = "com.android.chrome";
        } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
            cachedPackage = "com.chrome.beta";
        } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
            cachedPackage = "com.chrome.dev";
        } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
            cachedPackage = "com.google.android.apps.chrome";
        }

        return cachedPackage;
    }
}
