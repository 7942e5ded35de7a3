/*
 * Declares calls to toggle progress, show an array of subscriptions and show current-subscription
 * text.
 */
package com.obririo.tinychat.presentation.view.subscriptions;

import moxy.MvpView;
import com.obririo.tinychat.dal.SubscriptionEntity;

public interface SubscriptionsView extends MvpView {
    void startProgress();

    void setSubscriptions(SubscriptionEntity[] subscriptions);

    void stopProgress();

    void setCurrentSubscriptionInfo(String s);
}
