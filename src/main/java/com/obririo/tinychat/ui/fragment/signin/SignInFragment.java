/*
 * Drives a sign-in screen that switches in place between signing in and registering, with guest,
 * Facebook and Twitter entry over an animated background. isSignUp decides which buttons and
 * inputs are shown; the switch button flips it through animated transitions, and the animating
 * flag together with the progress handle blocks clicks until they settle. Input values and button
 * clicks go to SignInPresenter, whose replies come back through the SignInView methods as field
 * errors or floating messages under the button concerned. Keyboard, configuration and hidden-state
 * changes adjust the social area, ToS link and logo, and birthday prompts are tracked so onPause
 * can close them.
 */
package com.obririo.tinychat.ui.fragment.signin;

import air.com.tinychat.mobile.R;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.AccountManager;
import com.obririo.tinychat.fragments.FragmentOnClickListener;
import com.obririo.tinychat.fragments.KeyboardTracker;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Box;
import com.obririo.tinychat.presentation.presenter.signin.SignInPresenter;
import com.obririo.tinychat.presentation.view.signin.SignInView;
import com.obririo.tinychat.ui.AnimatedBackgroundView;
import com.obririo.tinychat.ui.Dialogs;
import com.obririo.tinychat.ui.StaticHeightLinearLayout;
import com.obririo.tinychat.ui.TextInputView;
import com.obririo.tinychat.ui.fragment.MvpFragment;

import icepick.State;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@Deprecated
public class SignInFragment extends MvpFragment implements SignInView, FragmentOnClickListener, KeyboardTracker {

    // UI components
    private ImageView logoView;
    private AnimatedBackgroundView backgroundView;
    private LinearLayout socialArea;
    private Button signInButton;
    private Button signUpButton;
    private TextView switchButton;
    private TextInputView nameInput;
    private TextInputView emailInput;
    private TextInputView passwordInput;
    private TextInputView birthdayInput;
    private StaticHeightLinearLayout signinArea;
    private Button guestButton;
    private Button facebookButton;
    private Button twitterButton;
    private TextView tosView;


    SignInPresenter presenter;

    /**
     * Handle from showProgress, reset to -1 by stopProgress. onClick ignores clicks while it is
     * positive, so both the initial 0 and -1 allow clicks.
     */
    private long progress;

    // Message shown on the Facebook button once the fragment resumes
    private String pendingFacebookMessage = null;


    /**
     * Closers of open birthday prompts: each is added when a prompt opens and removed by that
     * prompt's cancel or dismiss handler. All are closed and dropped in onPause.
     */
    private final List<Dialogs.DialogCloser> dialogClosers = new ArrayList<>();
    // Animation state
    private boolean animating = false;

    // Current state
    @State
    boolean isSignUp = false;
    /**
     * Checked in onCreate to decide whether presenter.initSdks runs. Like isSignUp, it is marked
     * for Icepick state saving.
     */
    @State
    boolean firstStart = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TinychatApplication.graph.injectSignInFragment(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        logoView = AppUtils.findView(view, R.id.signinf_logo);
        backgroundView = AppUtils.findView(view, R.id.signinf_background);
        socialArea = AppUtils.findView(view, R.id.signinf_social_aria);

        signInButton = AppUtils.findView(view, R.id.signinf_signin_action);
        signUpButton = AppUtils.findView(view, R.id.signinf_signup_action);
        switchButton = AppUtils.findView(view, R.id.signinf_switch_action);
        nameInput = AppUtils.findView(view, R.id.signinf_name);
        // Each text input hides the keyboard only when focus has left all four inputs, so moving
        // between fields keeps it open.
        nameInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!nameInput.hasFocus() && !emailInput.hasFocus() && !birthdayInput.hasFocus() && !passwordInput.hasFocus()) {
                AppUtils.hideSoftInput(v);
            }
        });
        emailInput = AppUtils.findView(view, R.id.text_email);
        emailInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!nameInput.hasFocus() && !emailInput.hasFocus() && !birthdayInput.hasFocus() && !passwordInput.hasFocus()) {
                AppUtils.hideSoftInput(v);
            }
        });
        passwordInput = AppUtils.findView(view, R.id.text_pass);
        passwordInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (!nameInput.hasFocus() && !emailInput.hasFocus() && !birthdayInput.hasFocus() && !passwordInput.hasFocus()) {
                AppUtils.hideSoftInput(v);
            }
        });

        birthdayInput = AppUtils.findView(view, R.id.birthday_date);
        // The birthday field acts as a trigger rather than a text box: focus is dropped at once
        // and a date picker opens. The picked date is written back as month.day.year, so month
        // index 2, day 5 and year Y give "3.5.Y".
        View.OnFocusChangeListener onBirthdayFocus = (v, hasFocus) -> {
            if (!nameInput.hasFocus() && !emailInput.hasFocus() && !passwordInput.hasFocus() && !birthdayInput.hasFocus()) {
                AppUtils.hideSoftInput(v);
            }
            if (birthdayInput.hasFocus()) {
                birthdayInput.clearFocus();
                AppUtils.hideSoftInput(v);

                DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), (view1, year, month, dayOfMonth) -> {
                    String date = (month + 1) + "." + dayOfMonth + "." + year;
                    birthdayInput.setText(date);
                }, 1900, 1, 1);

                // Bounds come from the current year Y, with each subtraction applied to the last
                // value: the latest selectable date is today's date in Y-13, the picker opens on
                // Y-18, and the earliest date is Y-100.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 13);
                datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 5);

                datePickerDialog.getDatePicker().updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 82);


                datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
                datePickerDialog.setOnCancelListener(dialog -> birthdayInput.clearFocus());
                datePickerDialog.setOnDismissListener(dialog -> birthdayInput.clearFocus());
                datePickerDialog.show();
            }
        };
        birthdayInput.setOnFocusChangeListener(onBirthdayFocus);

        signinArea = AppUtils.findView(view, R.id.signinf_signin_area);
        // In sign-in mode, email and birthday are hidden only when this layout callback runs, not
        // while the view is built. Sign-up mode leaves them as laid out.
        signinArea.setOnLayoutFixListener(() -> {
            if (!isSignUp) {
                emailInput.setVisibility(View.GONE);
                birthdayInput.setVisibility(View.GONE);
            }
        });

        guestButton = AppUtils.findView(view, R.id.signinf_action_guest);
        facebookButton = AppUtils.findView(view, R.id.signinf_facebook_action);
        twitterButton = AppUtils.findView(view, R.id.signinf_twitter_action);
        tosView = AppUtils.findView(view, R.id.signinf_tos_action);

        // Initial visibility follows the current mode. Sign-up shows the sign-up button and ToS
        // link; sign-in shows the sign-in, guest, Facebook and Twitter buttons. The switch button
        // is labelled with the other mode.
        signUpButton.setVisibility(isSignUp ? View.VISIBLE : View.GONE);
        signInButton.setVisibility(isSignUp ? View.GONE : View.VISIBLE);
        guestButton.setVisibility(isSignUp ? View.GONE : View.VISIBLE);
        facebookButton.setVisibility(isSignUp ? View.GONE : View.VISIBLE);
        twitterButton.setVisibility(isSignUp ? View.GONE : View.VISIBLE);
        tosView.setVisibility(!isSignUp ? View.GONE : View.VISIBLE);
        switchButton.setText(isSignUp ? R.string.signin_action : R.string.signup_action);

        // If the keyboard is already active when the view is built, the keyboard layout is applied
        // now rather than waiting for a show event.
        boolean softInputActive = AppUtils.isSoftInputActive(null, getContext());

        if (softInputActive) {
            onKeyboardShow();
        }

        // The fade enter transition is set only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setEnterTransition(new Fade());
        }

        updateLogoVisibility();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // initSdks runs only while firstStart is true.
        if (firstStart) {
            presenter.initSdks();
        }
    }


    @Override
    public void onDestroyView() {
        // After this the view fields are null and the inputs' focus listeners are detached.
        // Keyboard callbacks check viewCreated and socialArea before touching any of them.
        super.onDestroyView();
        // Clean all listeners and links to the UI components
        logoView = null;
        backgroundView = null;
        socialArea = null;
        signInButton = null;
        signUpButton = null;
        switchButton = null;
        nameInput.setOnFocusChangeListener(null);
        emailInput.setOnFocusChangeListener(null);
        passwordInput.setOnFocusChangeListener(null);
        birthdayInput.setOnFocusChangeListener(null);
        nameInput = null;
        emailInput = null;
        passwordInput = null;
        birthdayInput = null;
        signinArea = null;
        guestButton = null;
        facebookButton = null;
        twitterButton = null;
        tosView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The background animation is started here and stopped in onPause.
        backgroundView.start();

        // A message left in pendingFacebookMessage is shown once on the Facebook button on resume,
        // then cleared.
        if (pendingFacebookMessage != null) {
            showFloatingError(facebookButton, pendingFacebookMessage);
            pendingFacebookMessage = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        backgroundView.stop();
        // Each closer logs out and clears its box before closing, so if closing raises onDismiss,
        // the handler leaves this list unchanged during the loop; the list is emptied after it.
        for (Dialogs.DialogCloser dialogCloser : dialogClosers) {
            dialogCloser.close();
        }
        dialogClosers.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The logo is recomputed on every configuration change, before the base class handles it,
        // because orientation and multi-window state decide its visibility.
        updateLogoVisibility();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void startProgress() {
        progress = super.showProgress();
    }

    @Override
    public void stopProgress() {
        super.hideProgress(progress);
        progress = -1L;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the presenter after the base class has handled it.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void showFacebookMessage(String message) {
        // Each message is anchored to the button of the flow it concerns (Facebook, Twitter or
        // sign-in), with one variant for a string and one for a string resource.
        showFloatingError(facebookButton, message);
    }

    @Override
    public void showFacebookMessageRes(int resId) {
        showErrorById(facebookButton, resId);
    }

    @Override
    public void showTwitterMessage(String message) {
        showFloatingError(twitterButton, message);
    }

    @Override
    public void showTwitterMessageRes(int resId) {
        showErrorById(twitterButton, resId);
    }

    @Override
    public void showSignInMessage(String message) {
        showFloatingError(signInButton, message);
    }

    @Override
    public void showSignInMessageRes(int resId) {
        showErrorById(signInButton, resId);
    }

    @Override
    public void showNameError(int errorResId) {
        // Field errors are set on the matching input by string resource id.
        nameInput.setError(errorResId);
    }

    @Override
    public void showEmailError(int errorResId) {
        emailInput.setError(errorResId);
    }

    @Override
    public void showPasswordError(int errorResId) {
        passwordInput.setError(errorResId);
    }

    @Override
    public void showBirthdayError(int errorResId) {
        birthdayInput.setError(errorResId);
    }

    @Override
    public void showBirthdayRequestDialog() {
        // The handler is created before the closer exists, so it reaches the closer through this
        // Box, which is filled once showBirthdayDialog returns.
        final Box<Dialogs.DialogCloser> box = new Box<>();
        Dialogs.OpenRequestBirthdayDialogHandler handler = new Dialogs.OpenRequestBirthdayDialogHandler() {
            @Override
            public void onBirthdaySelected(String date) {
                presenter.loginWithBirthdate(date);
            }

            @Override
            public void onCancel() {
                // Cancelling logs out and stops tracking this prompt. The null check skips removal
                // when the wrapping closer started the close, because that closer empties the box
                // first.
                AccountManager.logout();
                if (box.value != null) {
                    dialogClosers.remove(box.value);
                }
            }

            @Override
            public void onDismiss() {
                if (box.value != null) {
                    dialogClosers.remove(box.value);
                }
            }
        };


        Dialogs dialogs = new Dialogs(getContext());

        final Dialogs.DialogCloser closer = dialogs.showBirthdayDialog(handler);
        // The tracked closer logs out, empties the box, then closes the underlying dialog. This
        // wrapper, not the dialog's own closer, is what dialogClosers holds and what the handlers
        // remove.
        box.value = () -> {
            AccountManager.logout();
            box.value = null;
            closer.close();
        };

        dialogClosers.add(box.value);
    }

    @Override
    public boolean onClick(View view) {
        // Clicks are swallowed, and reported as handled, while a mode switch animates or the
        // progress handle is positive.
        if (animating || progress > 0) {
            return true;
        }
        // Returns true for handled ids, with the guest case reaching the final return, and false
        // for any other id.
        switch (view.getId()) {
            case R.id.signinf_action_guest:
                presenter.onContinue();
                break;
            case R.id.signinf_facebook_action:
                presenter.onFacebookLogin();
                return true;
            case R.id.signinf_signin_action:
                signIn();
                return true;
            case R.id.signinf_signup_action:
                signUp();
                return true;
            case R.id.signinf_switch_action:
                // switchToSignIn shows the sign-in layout and clears isSignUp; switchToSignUp
                // shows the sign-up layout and sets it. Either way this toggles the mode.
                if (isSignUp) {
                    switchToSignIn();
                } else {
                    switchToSignUp();
                }
                return true;
            case R.id.signinf_tos_action:
                presenter.showTos();
                return true;
            case R.id.signinf_twitter_action:
                presenter.onTwitterLogin();
                return true;
            default:
                return false;
        }
        return true;
    }

    private void signIn() {
        String name = nameInput.getText();
        String password = passwordInput.getText();
        presenter.loginWithPassword(name, password);
    }

    private void signUp() {
        String name = nameInput.getText();
        String email = emailInput.getText();
        String password = passwordInput.getText();
        String birthday = birthdayInput.getText().replace(".", "/");
        presenter.signUp(name, email, birthday, password);
    }

    /**
     * Email and birthday disappear at once, then the ToS link fades out before Facebook and
     * Twitter fade in together. The ToS fade's callback hides the link, clears animating, restyles
     * the switch button as primary and swaps the sign-up button for sign-in. Clicks stay blocked
     * until that callback runs.
     */
    private void switchToSignIn() {
        emailInput.setVisibility(View.GONE);
        birthdayInput.setVisibility(View.GONE);

        ObjectAnimator hideTos = ObjectAnimator.ofFloat(tosView, View.ALPHA, 1f, 0f);
        hideTos.addListener(AppUtils.anim.createListener(null, () -> {
            tosView.setVisibility(View.GONE);
            tosView.setClickable(false);
            animating = false;
            switchButton.setText(R.string.signup_action);
            //noinspection deprecation
            switchButton.setTextAppearance(requireContext(), R.style.Button_PrimaryWithCorner);
            switchButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_primary_with_corner));
            signUpButton.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
        }, null, null));

        ObjectAnimator showFacebook = ObjectAnimator.ofFloat(facebookButton, View.ALPHA, 0f, 1f);
        ObjectAnimator showTwitter = ObjectAnimator.ofFloat(twitterButton, View.ALPHA, 0f, 1f);

        // The social buttons are made visible at zero alpha before the set starts, so they appear
        // only through the fade; the guest button shows at once.
        facebookButton.setAlpha(0f);
        facebookButton.setVisibility(View.VISIBLE);
        facebookButton.setClickable(true);
        twitterButton.setAlpha(0f);
        twitterButton.setVisibility(View.VISIBLE);
        twitterButton.setClickable(true);
        guestButton.setVisibility(View.VISIBLE);

        AnimatorSet set = new AnimatorSet();
        set.play(hideTos).before(showFacebook);
        set.play(showFacebook).with(showTwitter);
        set.start();

        // Both flags change before the animation finishes, so updateForKeyboard and the next
        // switch click already see the new mode.
        animating = true;

        isSignUp = false;
    }

    /**
     * Sign-up first hides guest and restyles the switch button without a background. Facebook and
     * Twitter then fade out together, each left gone and unclickable, and only after that does the
     * ToS link fade in. The ToS callback clears animating and swaps the sign-in button for
     * sign-up.
     */
    private void switchToSignUp() {
        guestButton.setVisibility(View.GONE);
        switchButton.setText(R.string.signin_action);
        //noinspection deprecation
        switchButton.setTextAppearance(requireContext(), R.style.Button_NoBackground);
        switchButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.button_no_bg));

        ObjectAnimator showTos = ObjectAnimator.ofFloat(tosView, View.ALPHA, 0f, 1f);
        showTos.addListener(AppUtils.anim.createListener(null, () -> {
                    animating = false;
                    signInButton.setVisibility(View.GONE);
                    signUpButton.setVisibility(View.VISIBLE);
                }
                , null, null));

        ObjectAnimator hideFacebook = ObjectAnimator.ofFloat(facebookButton, View.ALPHA, 1f, 0f);
        hideFacebook.addListener(AppUtils.anim.createListener(null, () -> {
            facebookButton.setVisibility(View.GONE);
            facebookButton.setClickable(false);
        }, null, null));

        ObjectAnimator hideTwitter = ObjectAnimator.ofFloat(twitterButton, View.ALPHA, 1f, 0f);
        hideTwitter.addListener(AppUtils.anim.createListener(null, () -> {
            twitterButton.setVisibility(View.GONE);
            twitterButton.setClickable(false);
        }, null, null));

        // The ToS link is made visible at zero alpha and clickable before the set starts, so it
        // appears only through the fade.
        tosView.setAlpha(0f);
        tosView.setVisibility(View.VISIBLE);
        tosView.setClickable(true);

        AnimatorSet set = new AnimatorSet();
        set.play(showTos).after(hideFacebook);
        set.play(hideFacebook).with(hideTwitter);
        set.start();

        animating = true;

        // Email and birthday appear at once, not after the animation.
        emailInput.setVisibility(View.VISIBLE);
        birthdayInput.setVisibility(View.VISIBLE);

        isSignUp = true;
    }

    private void updateLogoVisibility() {
        // Tablets keep whatever logo visibility they have. On phones the logo is hidden in
        // landscape or multi-window and shown otherwise.
        if (!AppUtils.isTablet()) {
            if (AppUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE || AppUtils.isInMultiWindow(getActivity())) {
                logoView.setVisibility(View.GONE);
            } else {
                logoView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Keyboard listener
    @Override
    public void onKeyboardShow() {
        // Returns early when there is no view. updateForKeyboard repeats the check because
        // onKeyboardHide calls it directly.
        if (!this.viewCreated) {
            return;
        }
        updateForKeyboard(true);
    }

    @Override
    public void onKeyboardHide() {
        updateForKeyboard(false);
    }

    /**
     * Called after onDestroyView, the fields are null, hence the socialArea check. With the
     * keyboard up, the social area and ToS are hidden, and the logo too unless in landscape. When
     * the keyboard goes, the social area returns, ToS returns only in sign-up mode, and the logo
     * returns unless in landscape.
     */
    private void updateForKeyboard(boolean keyboardShown) {
        if (!this.viewCreated) {
            return;
        }
        if (socialArea == null) {
            return;
        }
        if (keyboardShown) {
            socialArea.setVisibility(View.GONE);
            tosView.setVisibility(View.GONE);
            if (AppUtils.getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
                logoView.setVisibility(View.GONE);
            }
        } else {
            socialArea.setVisibility(View.VISIBLE);
            if (isSignUp) {
                tosView.setVisibility(View.VISIBLE);
            }
            if (AppUtils.getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
                logoView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Being hidden or shown recomputes the logo, as a configuration change does.
        updateLogoVisibility();
    }
}
