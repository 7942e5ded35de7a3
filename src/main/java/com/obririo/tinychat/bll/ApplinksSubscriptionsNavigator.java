/*
 * Opens subscriptions from a link. navigateToUri marks the subscriptions feature as reached from
 * the live directory and, for /subscription/buy paths, keeps the last path segment as a
 * subscription id. navigate then shows that one subscription, or the full list when no id was
 * kept.
 */
package com.obririo.tinychat.bll;

import android.net.Uri;
import android.text.TextUtils;

import com.obririo.tinychat.os.ThreadPool;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionsFragment;

public class ApplinksSubscriptionsNavigator implements IApplinksNavigator{

    private Router router;
    private String subscriptionId;

    public ApplinksSubscriptionsNavigator(Router router) {
        this.router = router;
    }

    @Override
    public void navigateToUri(Uri uri) {
        // The navigation type is set on the shared feature as soon as the URI is read, before
        // navigate runs.
        App.getInstance()
                .getSubscriptionsFeature()
                .setNavigationType(SubscriptionsFeature.SubscriptionNavigationType.FROM_LIVE_DIRECTORY);

        if (uri.getPath().startsWith("/subscription/buy")) {
            // Example: /subscription/buy/premium gives the id premium.
            subscriptionId = uri.getLastPathSegment();
        }
    }

    @Override
    public void navigate() {
        ThreadPool.runOnUiThread(() -> {
            if (!TextUtils.isEmpty(subscriptionId)) {
                SubscriptionFragment fragment = SubscriptionFragment.newInstance(subscriptionId);
                router.show(fragment);
            } else {
                SubscriptionsFragment fragment = SubscriptionsFragment.newInstance();
                router.show(fragment);
            }
        });
    }
}
