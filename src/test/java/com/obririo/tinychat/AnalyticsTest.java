/*
 * Checks that launching the app reports its first screen to analytics. Robolectric replaces
 * FirebaseAnalytics with ShadowFirebaseAnalytics, so every logEvent call the app makes is filtered
 * into a static list of viewed item names. The test clears that list, fills it by launching, and
 * then searches it.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J55: every screen shown is logged to analytics as a viewed item; the job runs up to the Firebase SDK. */
@Config(shadows = AnalyticsTest.ShadowFirebaseAnalytics.class, instrumentedPackages = "com.google.firebase.analytics")
public class AnalyticsTest extends AppTest {

    /** The Firebase SDK's boundary: records the events the app logs. */
    @Implements(FirebaseAnalytics.class)
    public static class ShadowFirebaseAnalytics {
        /**
         * Static because Robolectric creates the shadow instances itself. Copy-on-write so that
         * adds from other threads can't upset the test's reads.
         */
        static final List<String> viewed = new CopyOnWriteArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Events other than view-item are dropped, so the list holds item names alone.
            if (FirebaseAnalytics.Event.VIEW_ITEM.equals(name)) {
                viewed.add(params.getString(FirebaseAnalytics.Param.ITEM_NAME));
            }
        }
    }

    @Test
    public void shownScreenIsLoggedAsViewedItem() {
        // The static list outlives each test, so it is emptied first.
        ShadowFirebaseAnalytics.viewed.clear();
        launch(null);
        // The whole list is the failure message, so a miss shows which screens were logged.
        assertTrue(ShadowFirebaseAnalytics.viewed.toString(), ShadowFirebaseAnalytics.viewed.contains("SignInMenuFragment"));
    }
}
