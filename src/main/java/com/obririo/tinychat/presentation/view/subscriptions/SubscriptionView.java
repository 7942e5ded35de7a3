/*
 * Declares the calls that show or hide progress and display a single subscription entity.
 */
package com.obririo.tinychat.presentation.view.subscriptions;

import moxy.MvpView;
import com.obririo.tinychat.dal.SubscriptionEntity;

public interface SubscriptionView extends MvpView {
    void startProgress();

    void setSubscriptions(SubscriptionEntity subscription);

    void stopProgress();
}
