/*
 * Opens the coins screen from a link. navigateToUri only logs the path, and navigate shows a
 * CoinsFragment through the router, tagged as reached from the live directory.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.net.Uri;

import com.obririo.tinychat.fragments.CoinsFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.ThreadPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplinksCoinsNavigator implements IApplinksNavigator {

    private static final Logger logger = LoggerFactory.getLogger(ApplinksCoinsNavigator.class);

    private Router router;

    public ApplinksCoinsNavigator(Router router) {
        this.router =  router;
    }

    @Override
    public void navigateToUri(Uri uri) {
        logger.debug("Coins detected: " + uri.getPath());
    }

    @Override
    public void navigate() {
        // Signed-out users get a toast and no screen, as for the promote link.
        if (!App.getInstance().IsLogined()) {
            AppUtils.showToastResource(R.string.not_signed_in);

            return;
        }

        // Only fragment creation and the router call are posted to the UI thread; the login check
        // and the toast run on the caller's thread.
        ThreadPool.runOnUiThread(() -> {
            CoinsFragment fragment = CoinsFragment.newInstance(BuyNavigationType.CoinsFromLiveDirectory);
            this.router.show(fragment);
        });
    }
}
