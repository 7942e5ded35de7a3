/*
 * Opens the promote screen from a link. Signed-out users get a not-signed-in toast and stay where
 * they are, while signed-in users get a new PromoteFragment shown through the router on the UI
 * thread. navigateToUri only logs the path.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.net.Uri;

import com.obririo.tinychat.fragments.PromoteFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.ThreadPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplinksPromoteNavigator implements IApplinksNavigator {

    private static final Logger logger = LoggerFactory.getLogger(ApplinksPromoteNavigator.class);

    private Router router;

    public ApplinksPromoteNavigator(Router router) {

        this.router = router;
    }

    @Override
    public void navigateToUri(Uri uri) {
        logger.debug("Promote detected: " + uri.getPath());
    }

    @Override
    public void navigate() {
        // The login check runs on the calling thread; only the router call is posted.
        if (!App.getInstance().IsLogined()) {
            AppUtils.showToastResource(R.string.not_signed_in);

            return;
        }

        ThreadPool.runOnUiThread(() -> router.show(new PromoteFragment()));
    }
}
