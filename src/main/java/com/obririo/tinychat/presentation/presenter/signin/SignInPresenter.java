/*
 * Handles sign-in for the SignInView screen: nickname and password login, new-account sign-up,
 * Facebook and Twitter through their SDKs, and a birthday step for users flagged for GDPR. The
 * constructor injects the router, activity and interactor, and initSdks must then run before SDK
 * logins or onActivityResult. Successful logins go to checkConsentAndLogin, which opens the
 * privacy-policy page when the server returns a consent URL and otherwise calls finishLogin to
 * store the result and navigate. A GDPR flag pauses a login at the birthday dialog, and
 * loginWithBirthdate resumes it with the login result stored in App.
 */
package com.obririo.tinychat.presentation.presenter.signin;

import air.com.tinychat.mobile.R;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import moxy.MvpPresenter;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.AccountManager;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.SignInInteractor;
import com.obririo.tinychat.dal.LoginResultEntity;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.PrivacyPolicyFragment;
import com.obririo.tinychat.fragments.TosFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.os.ThreadPool;
import com.obririo.tinychat.presentation.SocialType;
import com.obririo.tinychat.presentation.view.signin.SignInView;
import com.obririo.tinychat.ui.fragment.signin.SignUpSocialFragment;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class SignInPresenter extends MvpPresenter<SignInView>
{

    /**
     * router, activity and interactor are package-private so that SignInPresenter_MembersInjector
     * in the same package can assign them directly.
     */
    Router router;

    private static final Logger logger = LoggerFactory.getLogger(SignInPresenter.class);

    /**
     * Created once by initFacebook. onActivityResult routes Facebook results through it, so it
     * must exist first.
     */
    private CallbackManager callbackManager;
    /**
     * Built lazily in initFacebook and stopped in onDestroy.
     */
    private AccessTokenTracker accessTokenTracker;
    /**
     * Replaced on every initTwitter call. It passes an authorized session's token and secret to
     * loginWithTwitterToken.
     */
    private Callback<TwitterSession> twitterCallback;
    private TwitterAuthClient twitterAuthClient;
    /**
     * Used to initialise the Facebook SDK and to launch both the Facebook and Twitter login
     * screens.
     */
    Activity activity;

    /**
     * Carries sign-in state between steps, such as the remember-me flag and its callback, the
     * suggested name, the provider and the Twitter credentials.
     */
    SignInInteractor interactor;

    public SignInPresenter()
    {
        TinychatApplication.graph.injectSignInPresenter(this);
    }

    /**
     * Asks the interactor whether consent is still required. A reply with a non-empty URL opens
     * PrivacyPolicyFragment with that URL, and finishLogin is not called here. A null reply, a
     * null URL or an empty URL all finish the login at once.
     */
    private void checkConsentAndLogin(LoginResultEntity loginResultEntity)
    {
        getViewState().startProgress();
        interactor.checkConsentRequired(entity ->
        {
            getViewState().stopProgress();

            if (entity != null && entity.url != null && !entity.url.isEmpty())
            {
                PrivacyPolicyFragment fragment = PrivacyPolicyFragment.newInstance();
                fragment.setUrl(entity.url);

                //переходим на экран политики конфиденциальности
                router.show(fragment);
            }
            else
            {
                finishLogin(loginResultEntity);
            }
        });
    }

    /**
     * First hands the result to AccountManager, then navigates. With remember-me set, it completes
     * sign-in through the stored callback. Otherwise it resets the stack to
     * ChatCategoriesFragment. The success toast shows in both cases.
     */
    private void finishLogin(LoginResultEntity loginResultEntity)
    {
        AccountManager.handleLoginResult(loginResultEntity);

        if(interactor.isRememberMe())
        {
            // finishSignIn is given the callback before the lines below clear it, so this call
            // must stay first.
            router.finishSignIn(interactor.getCallback());
            // после успешной авторизации сбрасываем сохраненное значение
            // и колбэк
            interactor.setRememberMe(false);
            interactor.setCallback(null);
        }
        else
        {
            navigateToMain(false);
        }
        AppUtils.showToastResource(R.string.toasts_signin_success);
    }

    private void navigateToSignUpSocial()
    {
        SignUpSocialFragment fragment = new SignUpSocialFragment();
        router.show(fragment);
    }

    /**
     * Only the first call initialises the SDK and registers the callback. Later calls find both
     * fields set and do nothing.
     */
    private void initFacebook()
    {
        if (callbackManager == null)
        {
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
                    logger.error(e.getMessage());
                    getViewState().showFacebookMessage(e.getMessage());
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
                    AccessToken.setCurrentAccessToken(currentAccessToken);
                }
            };
        }
    }

    /**
     * There is no null guard here, unlike initFacebook, so every call replaces the callback and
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
                logger.error(String.format("TwitterException: %s", exception.getMessage()));
                getViewState().showTwitterMessage(exception.getMessage());
            }
        };
        twitterAuthClient = new TwitterAuthClient();
    }

    /**
     * Runs authorize as a ThreadPool task, and the finally block posts stopProgress to the UI
     * thread whether it returns or throws. The actual login continues in twitterCallback once
     * onActivityResult forwards the intent.
     */
    private void loginWithTwitter()
    {
        if(!NetworkManager.isConnected())
        {
            getViewState().showTwitterMessageRes(R.string.toasts_connection_none);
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
                logger.error(e.getMessage(), e);
                getViewState().showTwitterMessageRes(R.string.toasts_login_servererror);
            }
            finally
            {
                ThreadPool.runOnUiThread(() -> getViewState().stopProgress());
            }
        });
    }

    /**
     * Opens the Facebook SDK login, asking for profile and email, without showing progress. The
     * result comes back through onActivityResult to the callback registered in initFacebook.
     */
    private void loginWithFacebookSdk()
    {
        if(!NetworkManager.isConnected())
        {
            getViewState().showFacebookMessage(AppUtils.getString(R.string.toasts_connection_none));
            return;
        }

        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile ", "email"));
    }

    /**
     * Checks run in the order connection, nickname, password, and the first failure returns, so
     * only one error shows at a time. For example, with both fields empty only the name error
     * appears.
     */
    public void loginWithPassword(String nickname, String password)
    {
        if(!NetworkManager.isConnected())
        {
            getViewState().showSignInMessageRes(R.string.toasts_connection_none);
            return;
        }

        if(TextUtils.isEmpty(nickname))
        {
            getViewState().showNameError(R.string.toasts_loginname_empty);
            return;
        }

        if(TextUtils.isEmpty(password))
        {
            getViewState().showPasswordError(R.string.toasts_passwd_empty);
            return;
        }

        getViewState().startProgress();

        interactor.loginTinychat(nickname, password, loginResultEntity ->
        {
            getViewState().stopProgress();

            if(loginResultEntity != null)
            {
                if(loginResultEntity.loggedIn)
                {
                    // As on the social paths, a user flagged for GDPR stops at the dialog; the
                    // chosen date (loginWithBirthdate) runs the consent check.
                    if(loginResultEntity.userInfo.gdprCheck)
                    {
                        getViewState().showBirthdayRequestDialog();
                        return;
                    }

                    checkConsentAndLogin(loginResultEntity);
                }
                else
                {
                    // For a failed login, only the errorcode "error" shows the server's own
                    // message. Any other code shows the local wrong-login-or-password text.
                    logger.trace("LoginError: " + loginResultEntity.errorcode + " | " + loginResultEntity.errormsg);

                    if("error".equals(loginResultEntity.errorcode))
                    {
                        getViewState().showSignInMessage(loginResultEntity.errormsg);
                    }
                    else
                    {
                        getViewState().showSignInMessageRes(R.string.toasts_loginpasswd_wrong);
                    }

                }
            }
            else
            {
                // A null entity is treated as a server failure.
                getViewState().showSignInMessageRes(R.string.toasts_login_servererror);
            }
        });
    }

    /**
     * Must run before SDK logins and onActivityResult, which use the objects created here.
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
     * With a valid stored session, the SDK is skipped and the stored token goes straight to the
     * server.
     */
    public void onFacebookLogin()
    {
        if(!interactor.isFacebookSessionValid())
        {
            loginWithFacebookSdk();
        }
        else
        {
            loginWithFacebookToken(interactor.getFacebookToken());
        }
    }

    /**
     * Leaves without logging in. With remember-me set, the router goes back. Otherwise
     * navigateToMain(true) runs, which may show the terms screen first.
     */
    public void onContinue()
    {
        if(interactor.isRememberMe())
        {
            router.goBack();
        }
        else
        {
            navigateToMain(true);
        }
    }

    public void onTwitterLogin()
    {
        loginWithTwitter();
    }

    /**
     * Opens the terms screen on its own, without the target fragment that navigateToMain sets.
     */
    public void showTos()
    {
        router.show(new TosFragment());
    }

    /**
     * Sends a Facebook token to the server. When offline it returns before progress starts.
     * Otherwise the callback clears progress first on every outcome.
     */
    private void loginWithFacebookToken(final String token)
    {
        if(!NetworkManager.isConnected())
        {
            getViewState().showFacebookMessage(AppUtils.getString(R.string.toasts_connection_none));
            return;
        }

        getViewState().startProgress();

        interactor.loginWithFacebook("", token, loginResultEntity ->
        {
            getViewState().stopProgress();

            if(loginResultEntity != null)
            {
                switch(loginResultEntity.errorcode)
                {
                    case "success":
                        // A user flagged for GDPR stops at the birthday dialog, and the chosen
                        // date continues in loginWithBirthdate.
                        if (loginResultEntity.userInfo.gdprCheck)
                        {
                            getViewState().showBirthdayRequestDialog();
                            return;
                        }
                        checkConsentAndLogin(loginResultEntity);
                        break;

                    // The server wants a name for a new account. The suggested name and provider
                    // are stored before SignUpSocialFragment opens.
                    case "request_roomname":
                        interactor.setUsername(loginResultEntity.usersuggestion);
                        interactor.setSocialType(SocialType.Facebook);
                        navigateToSignUpSocial();
                        break;

                    default:
                        logger.error(loginResultEntity.errormsg);
                        getViewState().showFacebookMessage(loginResultEntity.errormsg);
                        // After a rejected login, the Facebook SDK session is also ended.
                        LoginManager.getInstance().logOut();
                        break;
                }
            }
            else
            {
                getViewState().showFacebookMessageRes(R.string.toasts_login_servererror);
            }
        });
    }

    /**
     * The connection check runs on the caller's thread. The server login is then posted to the UI
     * thread, where a null token ends it before progress starts.
     */
    private void loginWithTwitterToken(String token, String secret)
    {
        if(!NetworkManager.isConnected())
        {
            getViewState().showTwitterMessageRes(R.string.toasts_connection_none);
            return;
        }

        ThreadPool.runOnUiThread(() ->
        {
            if (token == null)
            {
                return;
            }

            getViewState().startProgress();
            interactor.loginWithTwitter("", token, secret, loginResultEntity ->
            {
                getViewState().stopProgress();

                if (loginResultEntity != null)
                {
                    switch (loginResultEntity.errorcode)
                    {
                        case "success":
                            if (loginResultEntity.userInfo.gdprCheck)
                            {
                                getViewState().showBirthdayRequestDialog();
                                return;
                            }

                            checkConsentAndLogin(loginResultEntity);
                            break;

                        // Unlike the Facebook case, the token and secret are stored too, along
                        // with the provider and suggested name.
                        case "request_roomname":
                            interactor.setSocialType(SocialType.Twitter);
                            interactor.setUsername(loginResultEntity.usersuggestion);
                            interactor.setTwitterToken(token);
                            interactor.setTwitterSecret(secret);
                            navigateToSignUpSocial();
                            break;

                        default:
                            logger.error(loginResultEntity.errormsg);
                            // No SDK logout follows a rejected Twitter login, unlike the Facebook
                            // path.
                            getViewState().showTwitterMessage(loginResultEntity.errormsg);
                            break;
                    }
                }
                else
                {
                    getViewState().showTwitterMessageRes(R.string.toasts_login_servererror);
                }
            });
        });
    }

    /**
     * Only the connection check returns on its own. The field checks each flag their error before
     * one shared return, so with an empty email and birthday both errors show together.
     */
    public void signUp(String username, String email, String birthday, String password)
    {
        if(!NetworkManager.isConnected())
        {
            getViewState().showSignInMessageRes(R.string.toasts_connection_none);
            return;
        }

        boolean invalidCredentials = false;

        if(TextUtils.isEmpty(username))
        {
            getViewState().showNameError(R.string.toasts_loginname_empty);
            invalidCredentials = true;
        }

        if(TextUtils.isEmpty(email))
        {
            getViewState().showEmailError(R.string.toasts_email_empty);
            invalidCredentials = true;
        }

        if(TextUtils.isEmpty(password))
        {
            getViewState().showPasswordError(R.string.toasts_passwd_empty);
            invalidCredentials = true;
        }

        if(TextUtils.isEmpty(birthday))
        {
            getViewState().showBirthdayError(R.string.toasts_birthday_empty);
            invalidCredentials = true;
        }

        if(invalidCredentials)
        {
            return;
        }

        getViewState().startProgress();

        interactor.registerLoginTinychat(username, password, email, birthday,
                true, false, loginResultEntity ->
                {
                    getViewState().stopProgress();

                    if (loginResultEntity != null)
                    {
                        // Proceeding needs both the errorcode "success" and loggedIn. This path
                        // skips the GDPR check and goes straight to consent.
                        if ("success".equals(loginResultEntity.errorcode) && loginResultEntity.loggedIn)
                        {
                            checkConsentAndLogin(loginResultEntity);
                        }
                        else
                        {
                            // A blank server message is replaced by the generic server-error text.
                            getViewState().showSignInMessage
                                    (TextUtils.isEmpty(loginResultEntity.errormsg) ? AppUtils.getString(R.string.toasts_login_servererror) : loginResultEntity.errormsg);
                        }
                    }
                    else
                    //entity is null
                    {
                        getViewState().showSignInMessageRes(R.string.toasts_login_servererror);
                    }
                });
    }

    /**
     * Sends the chosen birthdate. There is no network check here, unlike the
     * other entry points.
     */
    public void loginWithBirthdate(String birthdate)
    {
        // Progress covers only the birthdate update, and checkConsentAndLogin starts its own
        // afterwards.
        getViewState().startProgress();

        interactor.updateBirthdate(birthdate, errorCodeEntity ->
        {
            getViewState().stopProgress();

            if (errorCodeEntity != null)
            {
                // An empty status means the update was accepted, and login resumes with the result
                // App holds. A non-empty status is shown as the error and the account is logged
                // out.
                if (errorCodeEntity.status.isEmpty())
                {
                    checkConsentAndLogin(App.getInstance().getLoginResult());
                }
                else
                {
                    getViewState().showSignInMessage(errorCodeEntity.status);
                    AccountManager.logout();
                }
            }
            else
            {
                getViewState().showSignInMessageRes(R.string.toasts_login_servererror);
            }
        });
    }

    /**
     * Only the two request codes below are acted on, and others are ignored. Both cases
     * dereference fields that initSdks creates.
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
     * onContinue passes true: ChatCategoriesFragment is shown on top of the stack, with
     * TosFragment in front of it when terms have not yet been signed. finishLogin passes false:
     * the stack is reset to ChatCategoriesFragment with no terms check.
     */
    private void navigateToMain(boolean isBackNav)
    {
        ChatCategoriesFragment chatCategoriesFragment = new ChatCategoriesFragment();
        if(isBackNav)
        {
            boolean isTosShowed = TinychatApplication.getSignTermsOfService();
            if(isTosShowed)
            {
                router.show(chatCategoriesFragment);
            }
            else
            {
                TosFragment tosFragment = new TosFragment();
                // Only the terms screen is shown at this point, and the categories fragment goes
                // with it as its target.
                tosFragment.setTargetFragment(chatCategoriesFragment);
                router.show(tosFragment);
            }
        }
        else
        {
            router.resetStack(chatCategoriesFragment);
        }
    }
}
