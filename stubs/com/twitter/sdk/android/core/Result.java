// Stand-in for Twitter Kit's Result: the value a successful call delivers (no HTTP response here).
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    /**
     * Takes only the data; Twitter Kit's Result also carries the Retrofit Response in a response
     * field.
     */
    public Result(T data) {
        this.data = data;
    }
}
