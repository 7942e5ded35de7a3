/*
 * Handles a captcha app link. It records either a lurker request or the captchaResponse query
 * parameter, and onAnswer later cancels or submits the captcha through the injected
 * CaptchaFeature. The constructor injects the fields from the application graph, so captchaFeature
 * is set before any call.
 */
package com.obririo.tinychat.bll;

import android.net.Uri;

import com.obririo.tinychat.TinychatApplication;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplinksCaptchaNavigator implements IApplinksNavigator, IApplinksAnswer {

    private static final Logger logger = LoggerFactory.getLogger(ApplinksCaptchaNavigator.class);

    @Inject
    public CaptchaFeature captchaFeature;

    private String captchaResponse;

    private boolean lurker = false;
    public ApplinksCaptchaNavigator() {
        TinychatApplication.graph.injectApplinksCaptchaNavigator(this);
    }

    @Override
    public void navigateToUri(Uri uri) {
        // Only a whole query equal to lurker, ignoring case, counts; anything else is read as a
        // captcha response parameter, which is null when absent.
        if ("lurker".equalsIgnoreCase(uri.getQuery())) {
            lurker = true;
        } else {
            captchaResponse = uri.getQueryParameter("captchaResponse");
        }
    }

    @Override
    public void navigate() {

    }

    @Override
    public void onAnswer() {
        if (lurker) {
            captchaFeature.cancel();
        } else {
            captchaFeature.submit(captchaResponse);
        }
    }
}
