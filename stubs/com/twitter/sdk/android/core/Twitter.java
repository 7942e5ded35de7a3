// Stand-in for Twitter Kit's Twitter entry point: initialize() only keeps the config; no network.
package com.twitter.sdk.android.core;

public class Twitter {
    private static volatile TwitterConfig config;

    private Twitter() {
    }

    /**
     * Only stores the config; Twitter Kit's initialize also builds the Twitter instance that
     * getInstance() returns, and this stub has no getInstance.
     */
    public static void initialize(TwitterConfig twitterConfig) {
        if (twitterConfig == null) throw new IllegalArgumentException("TwitterConfig must not be null");
        config = twitterConfig;
    }
}
