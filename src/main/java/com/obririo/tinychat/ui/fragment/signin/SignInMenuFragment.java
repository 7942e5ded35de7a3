package com.obririo.tinychat.ui.fragment.signin;

import air.com.tinychat.mobile.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.AccountManager;
import com.obririo.tinychat.fragments.FragmentOnClickListener;
import com.obririo.tinychat.os.$;
import com.obririo.tinychat.os.Box;
import com.obririo.tinychat.presentation.presenter.signin.LoginPresenter;
import com.obririo.tinychat.presentation.view.signin.SignInMenuView;
import com.obririo.tinychat.ui.AnimatedBackgroundView;
import com.obririo.tinychat.ui.Dialogs;
import com.obririo.tinychat.ui.fragment.MvpFragment;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

/**
 * Набор кнопок авторизации через разные сервисы.<br/>
 * Зависит от {@link LoginPresenter}.
 */
public class SignInMenuFragment extends MvpFragment implements SignInMenuView, FragmentOnClickListener {
    // Views
    private ImageView logoView;
    private AnimatedBackgroundView backgroundView;
    /**
     * Id returned by showProgressDialog; hideProgress hands it back and then resets it to -1 so no
     * dialog is tracked.
     */
    private long requestId;
    private Button signInButton;
    private Button twitterButton;
    private Button facebookButton;

    /**
     * Package-private and not injected in a(Context): the generated
     * SignInMenuFragment$$PresentersBinder in this package assigns it, so it must stay non-private
     * and typed LoginPresenter.
     */
    LoginPresenter presenter;

    /**
     * Icepick keeps this field across state save and restore; while it is true, c(Bundle) calls
     * presenter.onFirstStart.
     */
    @State
    boolean firstStart = true;

    /**
     * Set by setPendingMessage and shown on the Facebook button at the next e0 call, then cleared
     * so it appears only once.
     */
    private String pendingMessage = null;

    public static SignInMenuFragment newInstance() {
        return new SignInMenuFragment();
    }

    /**
     * Closers for open birthday dialogs; d0 calls each one, and each call also logs the account
     * out.
     */
    private final List<Dialogs.DialogCloser> closers = new ArrayList<>();

    /**
     * Tablets keep the logo visibility from the layout. On phones the logo shows only outside
     * landscape and outside multi-window mode.
     */
    private void updateLogoVisibility() {
        if (!$.isTablet()) {
            if ($.getOrientation() != Configuration.ORIENTATION_LANDSCAPE && !$.isInMultiWindowMode(h())) {
                logoView.setVisibility(View.VISIBLE);
            } else {
                logoView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showTwitterError(String text) {
        showError(twitterButton, text);
    }

    @Override
    public void showTwitterError(int text) {
        showError(twitterButton, text);
    }

    @Override
    public void showError(String text) {
        showError(signInButton, text);
    }

    @Override
    public void showError(int text) {
        showError(signInButton, text);
    }

    @Override
    public void showFacebookError(String text) {
        showError(facebookButton, text);
    }

    @Override
    public void showFacebookError(int text) {
        showError(facebookButton, text);
    }

    /**
     * Clears every view set in a(View, Bundle); code that uses these views, such as
     * updateLogoVisibility or d0, throws NullPointerException until a(View, Bundle) sets them
     * again.
     */
    @Override
    public void b0() {
        super.b0();
        logoView = null;
        backgroundView = null;
        signInButton = null;
        twitterButton = null;
        facebookButton = null;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }


    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        logoView = $.findView(view, R.id.signinf_logo);
        backgroundView = $.findView(view, R.id.signinf_background);
        signInButton = $.findView(view, R.id.sign_in_button);
        twitterButton = $.findView(view, R.id.cont_with_twitter_button);
        facebookButton = $.findView(view, R.id.cont_with_facebook_button);
        updateLogoVisibility();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // h() may return null, and then the portrait lock is skipped.
        Activity activity = h();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (firstStart) {
            presenter.onFirstStart();
        }
    }

    @Override
    public void d0() {
        super.d0();
        backgroundView.pauseAnimation();
        for (Dialogs.DialogCloser closer : closers) {
            closer.close();
        }
    }

    @Override
    public void e0() {
        super.e0();
        backgroundView.resumeAnimation();
        if (pendingMessage != null) {
            showError(facebookButton, pendingMessage);
            pendingMessage = null;
        }
    }

    @Override
    public void b(boolean isVisible) {
        super.b(isVisible);
        updateLogoVisibility();
    }

    @Override
    public void showProgress() {
        requestId = showProgressDialog();
    }

    @Override
    public void hideProgress() {
        hideProgressDialog(requestId);
        requestId = -1L;
    }

    public void setPendingMessage(String message) {
        pendingMessage = message;
    }

    @Override
    public void showRequestBirthdayDialog() {
        // The handler is built before the dialog exists, so it reaches the closer through this
        // Box; until box.value is set, its callbacks skip the removal.
        final Box<Dialogs.DialogCloser> box = new Box<>();
        final Dialogs.OpenRequestBirthdayDialogHandler handler = new Dialogs.OpenRequestBirthdayDialogHandler() {
            @Override
            public void onBirthdaySelected(String birthday) {
                presenter.setBirthday(birthday);
            }

            @Override
            public void onCancel() {
                AccountManager.logout();
                if (box.value != null) {
                    closers.remove(box.value);
                }
            }

            @Override
            public void onClose() {
                if (box.value != null) {
                    closers.remove(box.value);
                }
            }
        };
        Dialogs dialogs = new Dialogs(o());
        final Dialogs.DialogCloser closer = dialogs.openRequestBirthdayDialog(handler);
        // box.value is cleared before closer.close(). If closing calls back onClose, the null
        // makes it skip closers.remove, so the list is not changed while d0 iterates it.
        box.value = () -> {
            AccountManager.logout();
            box.value = null;
            closer.close();
        };
        closers.add(box.value);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        updateLogoVisibility();
        super.onConfigurationChanged(newConfig);
    }

    // Methods from FragmentOnClickListener

    @Override
    public boolean onClick(View v) {
        // Returns true for the ids handled here and false for any other view.
        int id = v.getId();
        switch (id) {
            case R.id.sign_in_as_guest_button:
                presenter.loginAsGuest();
                return true;
            case R.id.sign_in_button:
                // Sign in and sign up open the same AuthAndRegFragment and differ only in the
                // setSignUp flag.
                AuthAndRegFragment fragment = new AuthAndRegFragment();
                fragment.setSignUp(false);
                navigator.showFragment(fragment);
                return true;
            case R.id.sign_up_button:
                AuthAndRegFragment fragment2 = new AuthAndRegFragment();
                fragment2.setSignUp(true);
                navigator.showFragment(fragment2);
                return true;
            case R.id.cont_with_twitter_button:
                presenter.loginWithTwitter();
                return true;
            case R.id.cont_with_facebook_button:
                presenter.loginWithFacebook();
                return true;
        }
        return false;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        TinychatApplication.graph.inject(this);
    }

}
