/*
 * Collects sign-in inputs (username, remember-me flag, chosen social network, Twitter token and
 * secret, a stored callback) and forwards login, registration, birthdate and consent requests to
 * App, passing each result callback through unchanged. Facebook credentials are not stored here
 * but read from the Facebook SDK's current access token on each call. loginWithSelectedSocial
 * needs setSocialType first and, for Twitter, setTwitterToken and setTwitterSecret.
 */
package com.obririo.tinychat.bll.interactors;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.dal.CommonResultEntity;
import com.obririo.tinychat.dal.IsConsentRequiredEntity;
import com.obririo.tinychat.dal.LoginResultEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.SocialType;

import java.util.Calendar;

public class SignInInteractor {
    private App app;
    private String username;
    private boolean rememberMe;
    private SocialType socialType;
    /**
     * Kept only for the caller to fetch through getCallback; nothing in this class invokes it.
     */
    private AppUtils.Action callback;
    private String twitterToken;
    private String twitterSecret;

    public SignInInteractor(App app){
        this.app = app;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    public void setTwitterToken(String twitterToken) {
        this.twitterToken = twitterToken;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /**
     * True only when a current Facebook access token exists, the date from getExpires() lies after
     * now, and getToken() is non-empty.
     */
    public boolean isFacebookSessionValid(){
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && token.getExpires().after(Calendar.getInstance().getTime())&& !TextUtils.isEmpty(token.getToken());
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public AppUtils.Action getCallback() {
        return callback;
    }

    public void loginWithFacebook(String username, String token, AppUtils.Action1<LoginResultEntity> callback){
        // App.LoginWithFacebook takes the token before the username, the reverse of this method's
        // parameter order.
        app.LoginWithFacebook(token, username, callback);
    }

    public SocialType getSocialType() {
        return socialType;
    }

    public void setCallback(AppUtils.Action callback) {
        this.callback = callback;
    }

    public String getFacebookToken(){
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Gives an empty string rather than null when no token is current, and does not check
        // expiry; isFacebookSessionValid does that.
        return token == null ? "": token.getToken();
    }

    public void setSocialType(SocialType socialType) {
        this.socialType = socialType;
    }

    public void setTwitterSecret(String twitterSecret) {
        this.twitterSecret = twitterSecret;
    }

    public void updateBirthdate(String birthdate, AppUtils.Action1<CommonResultEntity> callback){
        app.UpdateBirthdate(birthdate, callback);
    }

    public void loginTinychat(String username, String password, AppUtils.Action1<LoginResultEntity> callback){
        app.LoginTinychat(username, password, callback);
    }

    public void checkConsentRequired(AppUtils.Action1<IsConsentRequiredEntity> callback){
        app.isConsentRequired(callback);
    }

    public void loginWithTwitter(String username, String authToken, String authSecret, AppUtils.Action1<LoginResultEntity> callback){
        // App takes the token and secret before the username, the reverse of this method's
        // parameter order.
        app.LoginWithTwitter(authToken, authSecret, username, callback);
    }

    public void loginWithSelectedSocial(String username, AppUtils.Action1<LoginResultEntity> callback){
        // Switching on a null socialType throws NullPointerException, so setSocialType must run
        // first; a value other than Facebook or Twitter sends no request.
        switch (socialType){
            case Facebook:
                // Uses the current SDK token, which is an empty string when no Facebook session
                // exists.
                app.LoginWithFacebook(getFacebookToken(), username, callback);
                break;
            case Twitter:
                // Sends the last values given to setTwitterToken and setTwitterSecret, or null for
                // any that were never set.
                app.LoginWithTwitter(twitterToken, twitterSecret, username, callback);
                break;
        }
    }

    public void registerLoginTinychat(String username, String password, String email, String birthdate, boolean platformAndConseling, boolean isOver16, AppUtils.Action1<LoginResultEntity> callback){
        // Every registration field, including both consent flags, is passed to App in the same
        // order.
        app.RegisterLoginTinychat(username, password, email, birthdate, platformAndConseling, isOver16, callback);
    }
}
