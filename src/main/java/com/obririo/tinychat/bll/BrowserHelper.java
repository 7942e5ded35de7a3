/*
 * Opens a URL in a Custom Tab with the app's dark toolbar color when some installed browser offers
 * the Custom Tabs service, and otherwise shows it in the app's own web dialog. openUrl asks
 * CustomTabsHelper for a package, binds to that package's service through serviceConnection, and
 * builds the launch intent from whatever session is stored at that moment. The connection callback
 * fills customTabsClient and customTabsSession and warms up the browser. The session is kept in
 * this object, so it can be reused across calls.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.obririo.tinychat.activities.BaseActivity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.ui.Dialogs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserHelper {
    private static final Logger logger = LoggerFactory.getLogger(BrowserHelper.class);

    private CustomTabsClient customTabsClient;
    private CustomTabsSession customTabsSession;

    /**
     * Both overrides only delegate to the base class, so navigation events reach this session but
     * nothing acts on them.
     */
    private CustomTabsCallback customTabsCallback = new CustomTabsCallback() {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            super.onNavigationEvent(navigationEvent, extras);
        }

        @Override
        public void extraCallback(String callbackName, Bundle args) {
            super.extraCallback(callbackName, args);
        }
    };

    private CustomTabsServiceConnection serviceConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
            // The client is kept, and a session tied to customTabsCallback is created from it.
            // That session is the one later openUrl calls hand to the intent builder.
            BrowserHelper.this.customTabsClient = client;
            // warmup(0L) asks the browser to start its process ahead of the launch.
            BrowserHelper.this.customTabsSession = BrowserHelper.this.customTabsClient.newSession(customTabsCallback);
            BrowserHelper.this.customTabsClient.warmup(0L);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the client is cleared here, and customTabsSession keeps its previous value.
            BrowserHelper.this.customTabsClient = null;
        }
    };

    public void openUrl(BaseActivity activity, String url) {
        final String packageName = CustomTabsHelper.getCustomTabsPackage(activity);

        if (!TextUtils.isEmpty(packageName)) {

            // Binding reports back through serviceConnection rather than returning a session. If
            // the connection has not been made yet, the builder below receives a null session.
            CustomTabsClient.bindCustomTabsService(activity, packageName, serviceConnection);
            Uri uri = Uri.parse(url);
            try {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(customTabsSession);
                builder.setToolbarColor(AppUtils.getColorResource(R.color.deep_dark));
                builder.setShowTitle(false);
                CustomTabsIntent intent = builder.build();

                // Pinning the intent to the chosen package makes the tab open in that browser, not
                // through a chooser or a different handler.
                intent.intent.setPackage(packageName);

                intent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.launchUrl(activity, uri);
            } catch (Exception exc) {
                logger.error(exc.getMessage(), exc);
            }
        } else {
            // Taken when no Custom Tabs provider was found: the URL is shown in an in-app dialog
            // titled with the account-settings string.
            new Dialogs(activity).showWebDialog(url, AppUtils.getString(R.string.dialog_account_settings_title));
        }
    }
}
