/*
 * Shows MoPub interstitial ads at most once per two showAd calls and starts loading the next ad
 * after each attempt. When an ad is shown, the caller's action is deferred until the ad is
 * dismissed; otherwise showAd returns false and does not run the action. initialize must have
 * built the interstitial before showAd can show anything, and destroyInterstitial releases it.
 * Both initialize and showAd return early while enabled is false.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.ThreadPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdsFeature implements MoPubInterstitial.InterstitialAdListener {

    private static final Logger logger = LoggerFactory.getLogger(AdsFeature.class);

    private MoPubInterstitial interstitial;
    private int showCount = 0;
    /**
     * Credits are earned by even-numbered calls and spent by each shown ad, so unused credits
     * carry over while no ad is ready.
     */
    private int pendingShows = 0;
    /**
     * Guarded by lock so that only one load runs at a time; it is cleared after load returns on
     * the pool thread.
     */
    private boolean loadingAd = false;

    //region Lock
    private Object lock = new Object();
    //endregion

    private Runnable pendingAction = null;

    public void initialize(Activity activity) {
        //Disabled
        if (!enabled) {
            return;
        }

        AppUtils.checkState(activity != null);

        String placementId = activity.getResources().getString(R.string.mopub_id);
        interstitial = new MoPubInterstitial(activity, placementId);
        interstitial.setInterstitialAdListener(this);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        logger.error("MoPub has loaded OK.");
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        logger.error("MoPub has failed with:" + errorCode.toString());
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Runs the deferred work once, the next ad load and then the action given to showAd, and
        // then clears it.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public boolean showAd(Runnable action) {
        //Disabled
        if (!enabled) {
            return false;
        }

        if (interstitial == null) {
            return false;
        }

        // Example: call 1 gives count 1 and no credit; call 2 gives a credit and, if an ad is
        // ready, shows it.
        if (++showCount % 2 == 0) {
            // every second call allows one more ad to be shown
            pendingShows++;
        }

        logger.debug("showAds called " + showCount + " : need to show " + pendingShows);

        // Built but not run here; it runs either immediately or later, on dismissal.
        Runnable loadAd = () -> {
            synchronized (lock) {
                if (loadingAd) {
                    return;
                }

                loadingAd = true;
            }

            ThreadPool.execute(() -> {
                interstitial.load();

                synchronized (lock) {
                    loadingAd = false;
                }
            });
        };

        // Showing needs both a loaded ad and a credit; if either is missing, only a load is
        // started.
        if (interstitial.isReady() && pendingShows != 0) {
            pendingShows--;
            interstitial.show();

            pendingAction = () -> {
                loadAd.run();

                action.run();
            };

            return true;
        }

        loadAd.run();

        return false;
    }

    public void destroyInterstitial() {
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }

    private boolean enabled = false;
}
