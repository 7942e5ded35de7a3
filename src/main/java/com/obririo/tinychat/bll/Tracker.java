/*
 * Lazily created, process-wide wrapper around Firebase Analytics, reached through getInstance,
 * that logs screen views as VIEW_ITEM events.
 */
package com.obririo.tinychat.bll;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obririo.tinychat.os.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracker {

    private static final Logger logger = LoggerFactory.getLogger(Tracker.class);
    /**
     * Declared volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile Tracker instance = null;
    private FirebaseAnalytics analytics;

    private Tracker(Context context) {
        AppUtils.checkState(context != null);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    private static volatile Object lock = new Object();
    /**
     * Double-checked locking: once the instance exists, calls skip the lock. The context is used
     * only by the call that builds the instance and is ignored afterwards.
     */
    public static Tracker getInstance(Context context) {
        Tracker localInstance = instance;
        if (localInstance != null) {
            return localInstance;
        }
        synchronized (lock) {
            if (instance != null) {
                return instance;
            }
            instance = new Tracker(context);
            return instance;
        }
    }

    public void logViewItem(String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        // Every view is logged with the content type "fragment".
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "fragment");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }
}
