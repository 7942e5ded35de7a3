/*
 * Shows the sign-in menu over an animated background, with buttons for guest, sign-in, sign-up,
 * Twitter and Facebook. Clicks arrive through onClick and go either to LoginPresenter or, for
 * sign-in and sign-up, to a new AuthAndRegFragment shown through router. The presenter calls back
 * through the SignInMenuView methods to show progress, to anchor errors at the matching button, or
 * to open a birthday dialog whose answer goes back to presenter.loginWithBirthdate. Views are
 * looked up in onViewCreated and cleared in onDestroyView, the background animates from onResume
 * to onPause, and onPause closes any birthday dialog still open.
 */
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
import com.obririo.tinychat.os.AppUtils;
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
     * Holds the id returned by showProgress, which stopProgress passes back to hideProgress before
     * setting it to -1.
     */
    private long requestId;
    private Button signInButton;
    private Button twitterButton;
    private Button facebookButton;

    /**
     * Package-private and not injected in onAttach: the generated
     * SignInMenuFragment$$PresentersBinder in this package assigns it, so it must stay non-private
     * and typed LoginPresenter.
     */
    LoginPresenter presenter;

    /**
     * Icepick keeps this field across state save and restore; while it is true, onCreate calls
     * presenter.initSdks.
     */
    @State
    boolean firstStart = true;

    /**
     * Set by setPendingMessage and shown on the Facebook button at the next onResume call, then cleared
     * so it appears only once.
     */
    private String pendingMessage = null;

    public static SignInMenuFragment newInstance() {
        return new SignInMenuFragment();
    }

    /**
     * Closers for open birthday dialogs; onPause calls each one, and each call also logs the account
     * out.
     */
    private final List<Dialogs.DialogCloser> closers = new ArrayList<>();

    /**
     * Works on phones only: the logo shows in portrait outside multi-window and is GONE otherwise,
     * so landscape or split screen hides it. On tablets the visibility is left unchanged.
     */
    private void updateLogoVisibility() {
        if (!AppUtils.isTablet()) {
            if (AppUtils.getOrientation() != Configuration.ORIENTATION_LANDSCAPE && !AppUtils.isInMultiWindow(getActivity())) {
                logoView.setVisibility(View.VISIBLE);
            } else {
                logoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each error overload anchors its message at the button it concerns: a String goes through
     * showFloatingError, an int resource id through showErrorById.
     */
    @Override
    public void showTwitterError(String text) {
        showFloatingError(twitterButton, text);
    }

    @Override
    public void showTwitterError(int text) {
        showErrorById(twitterButton, text);
    }

    @Override
    public void showError(String text) {
        showFloatingError(signInButton, text);
    }

    @Override
    public void showError(int text) {
        showErrorById(signInButton, text);
    }

    @Override
    public void showFacebookError(String text) {
        showFloatingError(facebookButton, text);
    }

    @Override
    public void showFacebookError(int text) {
        showErrorById(facebookButton, text);
    }

    /**
     * Clears every view set in onViewCreated; code that uses these views, such as
     * updateLogoVisibility or onPause, throws NullPointerException until onViewCreated sets them
     * again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logoView = null;
        backgroundView = null;
        signInButton = null;
        twitterButton = null;
        facebookButton = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_login, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logoView = AppUtils.findView(view, R.id.signinf_logo);
        backgroundView = AppUtils.findView(view, R.id.signinf_background);
        signInButton = AppUtils.findView(view, R.id.sign_in_button);
        twitterButton = AppUtils.findView(view, R.id.cont_with_twitter_button);
        facebookButton = AppUtils.findView(view, R.id.cont_with_facebook_button);
        // Runs as soon as the views exist, so the logo matches the current orientation before any
        // configuration or hidden change.
        updateLogoVisibility();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() may return null, and then the portrait lock is skipped.
        Activity activity = getActivity();
        if (activity != null) {
            // Locks the host activity to portrait while this fragment is created.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (firstStart) {
            presenter.initSdks();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with backgroundView.start in onResume, so the animation runs only while the
        // fragment is resumed.
        backgroundView.stop();
        // Closing an unanswered dialog here also logs the account out, so a pending birthday
        // request does not outlive the pause.
        for (Dialogs.DialogCloser closer : closers) {
            closer.close();
        }
        // The list is emptied after the loop rather than inside it, since the closers skip
        // removing themselves.
        closers.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        backgroundView.start();
        // A message set while paused is shown on the Facebook button at the next resume and then
        // dropped.
        if (pendingMessage != null) {
            showFloatingError(facebookButton, pendingMessage);
            pendingMessage = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean isVisible) {
        super.onHiddenChanged(isVisible);
        updateLogoVisibility();
    }

    @Override
    public void startProgress() {
        requestId = showProgress();
    }

    @Override
    public void stopProgress() {
        hideProgress(requestId);
        // -1 marks that no progress request is open.
        requestId = -1L;
    }

    public void setPendingMessage(String message) {
        pendingMessage = message;
    }

    @Override
    public void showRequestBirthdayDialog() {
        // The handler is built before the dialog exists, so it reaches the closer through this
        // box, which is filled only after showBirthdayDialog returns.
        final Box<Dialogs.DialogCloser> box = new Box<>();
        final Dialogs.OpenRequestBirthdayDialogHandler handler = new Dialogs.OpenRequestBirthdayDialogHandler() {
            @Override
            public void onBirthdaySelected(String birthday) {
                // Passes the selected birthday string unchanged to the presenter.
                presenter.loginWithBirthdate(birthday);
            }

            @Override
            public void onCancel() {
                // Cancelling logs the account out and then drops this dialog's closer, so onPause
                // will not close it a second time.
                AccountManager.logout();
                if (box.value != null) {
                    closers.remove(box.value);
                }
            }

            @Override
            public void onDismiss() {
                // A plain dismiss only removes the closer and does not log out.
                if (box.value != null) {
                    closers.remove(box.value);
                }
            }
        };
        Dialogs dialogs = new Dialogs(getContext());
        final Dialogs.DialogCloser closer = dialogs.showBirthdayDialog(handler);
        // box.value is cleared before closer.close(). If closing calls back onClose, the null
        // makes it skip closers.remove, so the list is not changed while onPause iterates it.
        box.value = () -> {
            AccountManager.logout();
            box.value = null;
            closer.close();
        };
        // This same lambda reference is the one that closers.remove matches in onCancel and
        // onDismiss.
        closers.add(box.value);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super, so the presenter receives each activity result delivered to this
        // fragment.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The logo is updated before super handles the new configuration.
        updateLogoVisibility();
        super.onConfigurationChanged(newConfig);
    }

    // Methods from FragmentOnClickListener

    @Override
    public boolean onClick(View v) {
        // Returns true for the ids it handles and false for any other view, so the caller can
        // handle those.
        int id = v.getId();
        switch (id) {
            case R.id.sign_in_as_guest_button:
                presenter.onContinue();
                return true;
            case R.id.sign_in_button:
                // Sign-in and sign-up open the same AuthAndRegFragment and differ only in the
                // setSignUp flag.
                AuthAndRegFragment fragment = new AuthAndRegFragment();
                fragment.setSignUp(false);
                router.show(fragment);
                return true;
            case R.id.sign_up_button:
                AuthAndRegFragment signUpFragment = new AuthAndRegFragment();
                signUpFragment.setSignUp(true);
                router.show(signUpFragment);
                return true;
            case R.id.cont_with_twitter_button:
                presenter.onTwitterLogin();
                return true;
            case R.id.cont_with_facebook_button:
                presenter.onFacebookLogin();
                return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injects the fragment's dependencies from the application graph as soon as it attaches.
        TinychatApplication.graph.injectSignInMenuFragment(this);
    }

}
