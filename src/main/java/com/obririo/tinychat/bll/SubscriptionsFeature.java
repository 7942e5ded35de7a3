/*
 * Holds the state of a subscription purchase flow: the chosen period, the screen the user came
 * from, and a callback to run afterwards. upgrade passes the product id, the period's type and the
 * source to the app-level upgrade call. It reads period.type, so setPeriod must be called before
 * upgrade.
 */
package com.obririo.tinychat.bll;

import com.obririo.tinychat.dal.CommonResultEntity;
import com.obririo.tinychat.dal.SubscriptionPeriodEntity;
import com.obririo.tinychat.os.AppUtils;

public class SubscriptionsFeature {

    private String source = "";
    private SubscriptionPeriodEntity period;
    private AppUtils.Action callback;

    public void setPeriod(SubscriptionPeriodEntity period) {
        this.period = period;
    }

    /**
     * Stays FROM_SETTINGS until a caller sets another origin.
     */
    private SubscriptionNavigationType navigationType = SubscriptionNavigationType.FROM_SETTINGS;

    public void runCallback() {
        // Does nothing when no callback is set. The callback is kept after it runs, so a later
        // call runs it again.
        if(callback != null) {
            callback.run();
        }
    }

    public void setCallback(AppUtils.Action callback) {
        this.callback = callback;
    }

    public SubscriptionNavigationType getNavigationType() { return navigationType; }

    public void setNavigationType(SubscriptionNavigationType value) { navigationType = value; }

    public void upgrade(String productId, AppUtils.Action1<CommonResultEntity> roomResultCallback) {
        App.getInstance().SubscriptionUpgrade(productId, period.type, source, roomResultCallback);
    }

    public enum SubscriptionNavigationType {
        FROM_SETTINGS,
        FROM_ROOM,
        FROM_ROOM_SETTINGS,
        FROM_LIVE_DIRECTORY
    }

}
