// Stand-in for Twitter Kit's TwitterException: a failed Twitter Kit call.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    /**
     * Only the message constructor; Twitter Kit's also has one taking a message and a Throwable
     * cause.
     */
    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
