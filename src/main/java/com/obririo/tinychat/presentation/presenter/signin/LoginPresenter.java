/*
 * Handles Facebook and Twitter sign-in for the SignInMenuView screen, using the interactor,
 * router, activity and logger inherited from BaseAuthPresenter. initSdks must run before any SDK
 * login or onActivityResult, because it creates the callback manager, token tracker and Twitter
 * client those calls use. onActivityResult hands each SDK's returned intent to its own object,
 * whose success callback passes the token to the matching loginWith...Token method. Both token
 * paths switch on the server's errorcode in the same way: "success" either asks for a birthday or
 * goes to the privacy-policy check, "request_roomname" stores the suggested name and opens social
 * sign-up, and any other code shows the server's message.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import air.com.tinychat.mobile.R;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.os.ThreadPool;
import com.obririo.tinychat.presentation.SocialType;
import com.obririo.tinychat.presentation.view.signin.SignInMenuView;
import com.obririo.tinychat.ui.fragment.signin.SignUpSocialFragment;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;

public class LoginPresenter extends BaseAuthPresenter<SignInMenuView>
{

    /**
     * Created once by initFacebook and registered with the LoginManager. onActivityResult forwards
     * Facebook results to it, so it must exist before that call arrives.
     */
    private CallbackManager callbackManager;
    /**
     * Built lazily in initFacebook and stopped in onDestroy.
     */
    private AccessTokenTracker accessTokenTracker;
    /**
     * Replaced on every initTwitter call. The callback turns an authorized session into a server
     * login through loginWithTwitterToken.
     */
    private Callback<TwitterSession> twitterCallback;
    private TwitterAuthClient twitterAuthClient;

    public LoginPresenter()
    {
        TinychatApplication.graph.injectLoginPresenter(this);
    }

    /**
     * Sends a Facebook access token to the server. When offline it shows the error and returns
     * before progress starts, so no stopProgress is owed. Otherwise progress starts here, and the
     * callback clears it first on every outcome.
     */
    private void loginWithFacebookToken(final String token)
    {
        if(!NetworkManager.isConnected())
        {
            getViewState().showFacebookError(AppUtils.getString(R.string.toasts_connection_none));
            return;
        }

        getViewState().startProgress();

        signInInteractor.loginWithFacebook("", token, loginResultEntity ->
        {
            getViewState().stopProgress();

            // A null entity is treated as a server failure and gets the generic server-error text.
            if(loginResultEntity != null)
            {
                switch(loginResultEntity.errorcode)
                {
                    case "success":
                        // A user flagged for GDPR stops at the birthday dialog, and
                        // checkPrivacyPolicy is not reached on this path.
                        if (loginResultEntity.userInfo.gdprCheck) {
                            getViewState().showRequestBirthdayDialog();
                            return;
                        }
                        checkPrivacyPolicy(loginResultEntity);
                        break;

                    // The server wants a name for a new account. The suggested name and provider
                    // are stored in the interactor before SignUpSocialFragment opens.
                    case "request_roomname":
                        signInInteractor.setUsername(loginResultEntity.usersuggestion);
                        signInInteractor.setSocialType(SocialType.Facebook);
                        navigateToSignUpSocial();
                        break;

                    default:
                        LOG.error(loginResultEntity.errormsg);
                        getViewState().showFacebookError(loginResultEntity.errormsg);
                        // A rejected Facebook login also ends the Facebook SDK session; the
                        // Twitter path has no counterpart to this.
                        LoginManager.getInstance().logOut();
                        break;
                }
            }
            else
            {
                getViewState().showFacebookError(R.string.toasts_login_servererror);
            }
        });
    }

    private void navigateToSignUpSocial()
    {
        SignUpSocialFragment fragment = new SignUpSocialFragment();
        router.show(fragment);
    }

    /**
     * The null checks make later calls do nothing once both objects exist, so the SDK is
     * initialised and the callback registered only once per presenter.
     */
    private void initFacebook()
    {
        if (callbackManager == null)
        {
            // Initialising the SDK uses the activity's application context, so activity must
            // already be set.
            FacebookSdk.sdkInitialize(activity.getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
            {
                @Override
                public void onSuccess(LoginResult loginResult)
                {
                    // A fresh SDK token goes through the same server login as a stored valid
                    // session.
                    loginWithFacebookToken(loginResult.getAccessToken().getToken());
                }

                @Override
                public void onCancel() {}

                @Override
                public void onError(FacebookException e)
                {
                    LOG.error(e.getMessage());
                    getViewState().showFacebookError(e.getMessage());
                }
            });
        }

        if (accessTokenTracker == null)
        {
            accessTokenTracker = new AccessTokenTracker()
            {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
                {
                    // Each change makes the new token the SDK's current one.
                    AccessToken.setCurrentAccessToken(currentAccessToken);
                }
            };
        }
    }

    /**
     * Unlike initFacebook, this has no null guard, so every call replaces both the callback and
     * the client.
     */
    private void initTwitter()
    {
        twitterCallback = new Callback<TwitterSession>()
        {
            @Override
            public void success(Result<TwitterSession> result)
            {
                TwitterAuthToken authToken = result.data.getAuthToken();
                // A session without an auth token ends silently, with no login and no message.
                if(authToken != null)
                {
                    loginWithTwitterToken(authToken.token, authToken.secret);
                }
            }

            @Override
            public void failure(TwitterException exception)
            {
                LOG.error(String.format("TwitterException: %s", exception.getMessage()));
                getViewState().showTwitterError(exception.getMessage());
            }
        };
        twitterAuthClient = new TwitterAuthClient();
    }

    /**
     * Runs authorize as a ThreadPool task. The finally block posts stopProgress to the UI thread
     * whether authorize returns or throws. The login result arrives later through twitterCallback,
     * once onActivityResult forwards the intent.
     */
    private void loginWithTwitter()
    {
        if(!NetworkManager.isConnected())
        {
            getViewState().showTwitterError(R.string.toasts_connection_none);
            return;
        }

        getViewState().startProgress();

        ThreadPool.execute(() ->
        {
            try
            {
                twitterAuthClient.authorize(activity, twitterCallback);
            }
            catch (Throwable e)
            {
                LOG.error(e.getMessage(), e);
                getViewState().showTwitterError(R.string.toasts_login_servererror);
            }
            finally
            {
                ThreadPool.runOnUiThread(() -> getViewState().stopProgress());
            }
        });
    }

    /**
     * Opens the Facebook SDK login, asking for profile and email. Its outcome reaches the callback
     * registered in initFacebook through onActivityResult. No progress is shown here, unlike the
     * Twitter flow.
     */
    private void loginWithFacebookSdk()
    {
        if(!NetworkManager.isConnected())
        {
            getViewState().showFacebookError(AppUtils.getString(R.string.toasts_connection_none));
            return;
        }

        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile ", "email"));
    }

    /**
     * Must run before onFacebookLogin, onTwitterLogin and onActivityResult, because these use the
     * objects created here.
     */
    public void initSdks()
    {
        initFacebook();
        initTwitter();
    }

    /**
     * The access token tracker starts tracking when built; it stops with the presenter.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (accessTokenTracker != null)
        {
            accessTokenTracker.stopTracking();
        }
    }

    /**
     * With a valid stored session, the SDK dialog is skipped and the stored token goes straight to
     * the server. Otherwise the SDK login flow starts.
     */
    public void onFacebookLogin()
    {
        if(!signInInteractor.isFacebookSessionValid())
        {
            loginWithFacebookSdk();
        }
        else
        {
            loginWithFacebookToken(signInInteractor.getFacebookToken());
        }
    }

    /**
     * Leaves the screen without logging in. With remember-me set, the router goes back; otherwise
     * the inherited navigateAfterLogin(true) picks the next screen.
     */
    public void onContinue()
    {
        if(signInInteractor.isRememberMe())
        {
            router.goBack();
        }
        else
        {
            navigateAfterLogin(true);
        }
    }

    public void onTwitterLogin()
    {
        loginWithTwitter();
    }

    /**
     * Only the two request codes below are acted on, and any other code is ignored. Each case
     * dereferences a field set by initSdks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Twitter authorization result
            case 140:
                twitterAuthClient.onActivityResult(requestCode, resultCode, data);
                break;
            // Facebook login result
            case 64206:
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Sends the Twitter token and secret to the server. The connection check runs on the caller's
     * thread, and the rest is posted to the UI thread, where a null token ends the call before
     * progress starts.
     */
    private void loginWithTwitterToken(String token, String secret)
    {
        if(!NetworkManager.isConnected())
        {
            getViewState().showTwitterError(R.string.toasts_connection_none);
            return;
        }

        ThreadPool.runOnUiThread(() ->
        {
            if (token == null)
            {
                return;
            }

            getViewState().startProgress();
            signInInteractor.loginWithTwitter("", token, secret, loginResultEntity ->
            {
                getViewState().stopProgress();

                if (loginResultEntity != null)
                {
                    switch (loginResultEntity.errorcode)
                    {
                        case "success":
                            // As on the Facebook path, a GDPR flag stops at the birthday dialog
                            // before the privacy-policy check.
                            if (loginResultEntity.userInfo.gdprCheck) {
                                getViewState().showRequestBirthdayDialog();
                                return;
                            }
                            checkPrivacyPolicy(loginResultEntity);
                            break;

                        // Unlike the Facebook case, the token and secret are stored along with the
                        // provider and suggested name before sign-up opens.
                        case "request_roomname":
                            signInInteractor.setSocialType(SocialType.Twitter);
                            signInInteractor.setUsername(loginResultEntity.usersuggestion);
                            signInInteractor.setTwitterToken(token);
                            signInInteractor.setTwitterSecret(secret);
                            navigateToSignUpSocial();
                            break;

                        default:
                            LOG.error(loginResultEntity.errormsg);
                            getViewState().showTwitterError(loginResultEntity.errormsg);
                            break;
                    }
                }
                else
                {
                    getViewState().showTwitterError(R.string.toasts_login_servererror);
                }
            });
        });
    }
}
