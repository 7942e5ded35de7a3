/*
 * Lists purchase entry points, each naming coins or subscriptions and the screen it was reached
 * from.
 */
package com.obririo.tinychat.bll;

public enum BuyNavigationType {
    CoinsFromPromote,
    CoinsFromSettings,
    CoinsFromGifts,
    CoinsFromLiveDirectory,
    SubscriptionsFromSettings,
    SubscriptionsFromRoom
}
