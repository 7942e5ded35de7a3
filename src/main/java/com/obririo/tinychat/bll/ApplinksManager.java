/*
 * Maps an incoming intent's data URI to a navigator, and the caller then calls navigate on it.
 * URIs with the app's own scheme are split by host into captcha, shortcut or room links. http and
 * https URIs are split by path prefix into gifts, promote, coins, subscription, room or plain site
 * links. Intents without data, or with any other scheme, give null.
 */
package com.obririo.tinychat.bll;

import android.content.Intent;
import android.net.Uri;

import com.obririo.tinychat.TinychatApplication;

import dagger.Lazy;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplinksManager {

    private static final Logger logger = LoggerFactory.getLogger(ApplinksManager.class);

    /**
     * Lazy, so the gift navigator and its dependencies are built only when a gift link appears;
     * the same instance is then reused for later gift links.
     */
    @Inject Lazy<ApplinksGiftNavigator> giftNavigator;

    private Router router;
    private App app;
    private SiteLinksDetector siteLinksDetector;

    public ApplinksManager(Router router, App app, SiteLinksDetector siteLinksDetector) {
        this.router = router;
        this.app = app;
        this.siteLinksDetector = siteLinksDetector;
    }

    public IApplinksNavigator resolveNavigator(Intent intent) {

        Uri uri = intent.getData();

        if (uri != null) {
            IApplinksNavigator applinksNavigator;
            if (TinychatApplication.getApplicationName().equalsIgnoreCase(uri.getScheme())) {

                String host = uri.getHost();
                if ("solvecaptchachatroom".equals(host)) {
                    applinksNavigator = new ApplinksCaptchaNavigator();
                    applinksNavigator.navigateToUri(uri);
                } else if ("shortcut".equals(host)) {
                    applinksNavigator = new ApplinksShortcutNavigator(router, app);
                    applinksNavigator.navigateToUri(uri);
                } else {
                    // Any host other than the two above is treated as a room link.
                    applinksNavigator = new ApplinksRoomNavigator(router);
                    applinksNavigator.navigateToUri(uri);
                }

                return applinksNavigator;
            } else if ("http".equalsIgnoreCase(uri.getScheme())
                    || "https".equalsIgnoreCase(uri.getScheme())) {
                String urlPath = uri.getPath();
                // Prefixes are tested in order, so the fixed feature paths win over the room
                // checks below.
                if(urlPath.startsWith("/gifts")) {
                    applinksNavigator = giftNavigator.get();
                    applinksNavigator.navigateToUri(uri);
                }
                else if (urlPath.startsWith("/promote")) {
                    // Promote and coins navigators need nothing from the URI, so navigateToUri is
                    // not called for them.
                    applinksNavigator = new ApplinksPromoteNavigator(router);
                }
                else if (urlPath.startsWith("/coins/intro")) {
                    applinksNavigator = new ApplinksCoinsNavigator(router);
                }
                else if (urlPath.startsWith("/subscription")) {
                    applinksNavigator = new ApplinksSubscriptionsNavigator(router);
                    applinksNavigator.navigateToUri(uri);
                } else if (urlPath.startsWith("/room/") ||
                        (!siteLinksDetector.isSiteLink(urlPath) && App.IsValidName(urlPath.replaceAll("^/|/$", "")))) {
                    // A path outside /room/ counts as a room only when the site detector does not
                    // claim it and, with one leading and one trailing slash removed, it is a valid
                    // name: /example/ is checked as example.
                    applinksNavigator = new ApplinksRoomNavigator(router);
                    applinksNavigator.navigateToUri(uri);
                } else {
                    // Every other http or https path opens in the browser.
                    applinksNavigator = new ApplinksSiteNavigator();
                    applinksNavigator.navigateToUri(uri);
                }

                return applinksNavigator;
            }
        }
        return null;
    }
}
