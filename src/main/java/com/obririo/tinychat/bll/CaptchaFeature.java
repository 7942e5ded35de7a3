/*
 * Tracks one captcha attempt. startSolving stores the handler, marks the attempt as in progress
 * and opens the captcha page in the browser, appending language, size, theme and screen density as
 * query parameters. submit and cancel both clear the flag and report the outcome through that
 * stored handler, so startSolving has to run first.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.app.Activity;
import android.text.TextUtils;

import com.obririo.tinychat.activities.BaseActivity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.ui.Dialogs;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaptchaFeature {
    private static final Logger logger = LoggerFactory.getLogger(CaptchaFeature.class);
    /**
     * Set by startSolving and cleared by reset, cancel or submit.
     */
    private boolean inProgress = false;
    private Dialogs.SolveCaptchaDialogHandler handler;

    public void reset() {
        inProgress = false;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void cancel() {
        inProgress = false;

        if (handler != null) {
            handler.onLurk();
        }
    }

    public void submit(String answer) {
        inProgress = false;

        String token;

        try {
            // The value passed on as the token is whatever handler.getCaptchaUrl returns. If no
            // handler has been set, the exception is caught below and logged, and submit returns
            // without reporting anything.
            token = handler.getCaptchaUrl();
        } catch (Exception exc) {
            logger.error(exc.getMessage(), exc);
            if (handler != null) {
                handler.onCaptchaError("Can't get token for Captcha.", exc);
            }

            return;
        }

        // A null or empty token is reported as an error instead of reaching onCaptchaSolved.
        if (TextUtils.isEmpty(token)) {
            if (handler != null) {
                handler.onCaptchaError("Token for Captcha is empty.", null);
            }

        } else {

            handler.onCaptchaSolved(token, answer);
        }
    }

    public void startSolving(Dialogs.SolveCaptchaDialogHandler handler, Activity activity, String url) {
        this.inProgress = true;
        this.handler = handler;

        String language = Locale.getDefault().getLanguage();
        String size = AppUtils.getString(R.string.captcha_url_size);
        String theme = AppUtils.getString(R.string.captcha_url_theme);

        String densityBucket = AppUtils.display.getDensityBucket();

        String layoutParams = String.format(AppUtils.getString(R.string.captcha_url_params_format), language, size, theme, densityBucket);

        url = url + "?" + layoutParams;

        // The cast needs callers to pass a BaseActivity; any other Activity throws
        // ClassCastException here.
        App.getInstance().getBrowserHelper().openUrl((BaseActivity)activity, url);
    }
}
