/*
 * Opens a site link in the external browser: navigateToUri stores the URI, and navigate posts the
 * open to the UI thread, so navigateToUri must be called first.
 */
package com.obririo.tinychat.bll;

import android.net.Uri;

import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.ThreadPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplinksSiteNavigator implements IApplinksNavigator {

    private static final Logger logger = LoggerFactory.getLogger(ApplinksSiteNavigator.class);

    private Uri uri;

    @Override
    public void navigateToUri(Uri uri) {
        this.uri = uri;
        logger.debug("Site URL detected: " + uri.toString());
    }

    @Override
    public void navigate() {

        ThreadPool.runOnUiThread(() ->  {
            AppUtils.external.openInBrowser(uri);
        });
    }
}
