// Stand-in for Twitter Kit's TwitterAuthClient: signs in a local identity instead of running the
// Twitter OAuth screens. No network, no remote data: the user name and id come from the system
// properties twitter.standin.user / twitter.standin.id (defaults "localuser" / 1) and the token and
// secret are derived from them deterministically (token = "<id>-<hash>", like Twitter's own tokens).
//
// Delivery: the app calls authorize() on a background thread (LoginPresenter/SignInPresenter via
// ThreadPool.execute) and expects the callback later, on the main thread, where it touches
// the view state. The real kit gets there by starting its OAuth activity for request code 140 and
// answering in onActivityResult. Here there is no such activity, so nothing would ever send
// MainActivity a 140 result: authorize() records the callback and posts its delivery to the main
// looper, which completes the app's flow by itself. If a 140 result does reach onActivityResult while
// the authorization is still pending, it is delivered there instead (RESULT_OK -> success, anything
// else -> failure); each authorization is delivered once.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TwitterAuthClient {
    /** The request code Twitter Kit uses for its authorization activity. */
    private static final int REQUEST_CODE = 140;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Callback<TwitterSession> pending;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) throw new IllegalArgumentException("Activity must not be null.");
        if (callback == null) throw new IllegalArgumentException("Callback must not be null.");
        synchronized (this) {
            if (pending != null) {
                fail(callback, "Authorize already in progress");
                return;
            }
            // Here the callback gets a posted failure; Twitter Kit only logs this error and never
            // calls the callback.
            if (activity.isFinishing()) {
                fail(callback, "Cannot authorize, activity is finishing.");
                return;
            }
            pending = callback;
        }
        mainHandler.post(() -> complete(Activity.RESULT_OK));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) complete(resultCode);
    }

    private void complete(int resultCode) {
        Callback<TwitterSession> callback;
        synchronized (this) {
            callback = pending;
            pending = null;
        }
        if (callback == null) return;
        if (resultCode == Activity.RESULT_OK) {
            // The session is handed straight to the callback; Twitter Kit's client first saves it
            // as the active session in its session manager.
            callback.success(new Result<>(localSession()));
        } else {
            // Twitter Kit reports this failure as a TwitterAuthException, a subclass; here it is a
            // plain TwitterException.
            callback.failure(new TwitterException("Authorize failed."));
        }
    }

    private void fail(Callback<TwitterSession> callback, String message) {
        mainHandler.post(() -> callback.failure(new TwitterException(message)));
    }

    private static TwitterSession localSession() {
        String user = System.getProperty("twitter.standin.user", "localuser");
        long id;
        try {
            id = Long.parseLong(System.getProperty("twitter.standin.id", "1").trim());
        } catch (NumberFormatException e) {
            id = 1;
        }
        String token = id + "-" + digest("token:" + id + ":" + user).substring(0, 40);
        String secret = digest("secret:" + id + ":" + user).substring(0, 45);
        return new TwitterSession(new TwitterAuthToken(token, secret), id, user);
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
