/*
 * Collects a name and a birthday to finish signing up through Twitter or Facebook, and passes both
 * to SignUpSocialPresenter when the sign-up button is clicked. The presenter picks the service
 * through showTwitterSignUp or showFacebookSignUp, which set the title and both logos, and can
 * prefill the name through setRoomName. Focus on the birthday field opens a date picker instead of
 * the keyboard. Focus, keyboard, hidden and configuration changes swap the large logo for the
 * small one and back, on phones only. From the second onStart on, the presenter is told through
 * onRestart.
 */
package com.obririo.tinychat.ui.fragment.signin;

import air.com.tinychat.mobile.R;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.fragments.FragmentOnClickListener;
import com.obririo.tinychat.fragments.KeyboardTracker;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.presenter.signin.SignUpSocialPresenter;
import com.obririo.tinychat.presentation.view.signin.SignUpSocialView;
import com.obririo.tinychat.ui.TextInputView;
import com.obririo.tinychat.ui.fragment.MvpFragment;

import java.util.Calendar;

/**
 * Зависит от {@link SignUpSocialPresenter}.
 */
public class SignUpSocialFragment extends MvpFragment implements SignUpSocialView, FragmentOnClickListener, KeyboardTracker {
    // Views
    private ImageView logoView;
    private ImageView smallLogoView;
    private TextInputView nameInput;
    private TextInputView birthdayInput;
    private Button signUpButton;
    private TextView tosView;
    /**
     * Holds the id returned by showProgress, which stopProgress passes back to hideProgress before
     * setting it to -1.
     */
    private long requestId;

    /**
     * Package-private so the generated SignUpSocialFragment$$PresentersBinder can assign it;
     * onAttach does not set it.
     */
    SignUpSocialPresenter presenter;

    private String getBirthdayText() {
        // Turns the picker's dotted text into slashes, so "3.7.Y" is returned as "3/7/Y".
        return birthdayInput.getText().replace(".", "/");
    }

    private String getNameText() {
        return nameInput.getText();
    }

    @Override
    public void setRoomName(String name) {
        nameInput.setText(name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_sign_up_with, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logoView = AppUtils.findView(view, R.id.social_logo);
        smallLogoView = AppUtils.findView(view, R.id.social_logo_small);
        signUpButton = AppUtils.findView(view, R.id.signupwithf_signup_action);
        tosView = AppUtils.findView(view, R.id.signupwithf_action_tos);
        nameInput = AppUtils.findView(view, R.id.text_name);
        birthdayInput = AppUtils.findView(view, R.id.birthday_date);
        // One listener serves both inputs, so each check below reads the focus of both fields
        // rather than trusting hasFocus alone.
        View.OnFocusChangeListener onFocusChangeListener = (view1, hasFocus) -> {
            // The keyboard is hidden once focus has left both inputs.
            if (!nameInput.hasFocus() && !birthdayInput.hasFocus()) {
                AppUtils.hideSoftInput(view1);
            }
            // The birthday field never keeps focus: it is cleared at once and the keyboard hidden,
            // and a date picker is opened instead.
            if (birthdayInput.hasFocus()) {
                birthdayInput.clearFocus();
                AppUtils.hideSoftInput(view1);

                DatePickerDialog dp = new DatePickerDialog(requireContext(), (view11, year, monthOfYear, dayOfMonth) -> {
                    // monthOfYear counts from zero, so month 2, day 7, year Y is written as
                    // "3.7.Y".
                    String date = (monthOfYear + 1) + "." + dayOfMonth + "." + year;
                    birthdayInput.setText(date);
                }, 1900, 1, 1);

                // The year subtractions add up. For current year Y, the latest date allowed is
                // Y-13, the picker opens at Y-18 and the earliest date allowed is Y-100, each on
                // today's month and day.
                Calendar max = Calendar.getInstance();
                max.set(Calendar.YEAR, max.get(Calendar.YEAR) - 13);

                dp.getDatePicker().setMaxDate(max.getTimeInMillis());
                max.set(Calendar.YEAR, max.get(Calendar.YEAR) - 5);
                dp.getDatePicker().updateDate(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DATE));

                max.set(Calendar.YEAR, max.get(Calendar.YEAR) - 82);
                dp.getDatePicker().setMinDate(max.getTimeInMillis());

                // Whether the picker is cancelled or dismissed, focus is cleared so that the next
                // tap on the field opens it again.
                dp.setOnCancelListener(dialog -> birthdayInput.clearFocus());
                dp.setOnDismissListener(dialog -> birthdayInput.clearFocus());
                dp.show();
            }

            // true shows the small logo and hides the large one, and false does the reverse.
            setLogoVisible(hasFocus);
        };
        nameInput.setOnFocusChangeListener(onFocusChangeListener);
        birthdayInput.setOnFocusChangeListener(onFocusChangeListener);

        // The keyboard may already be open when the view is built, so the keyboard-shown layout is
        // applied at once.
        if (AppUtils.isKeyboardShown(null, getContext())) {
            onKeyboardShow();
        }
    }

    private void setLogoVisible(boolean visible) {
        // Tablets keep the layout's logos unchanged.
        if (!AppUtils.isTablet()) {
            if (visible) {
                logoView.setVisibility(View.GONE);
                smallLogoView.setVisibility(View.VISIBLE);
            } else {
                logoView.setVisibility(View.VISIBLE);
                smallLogoView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean isVisible) {
        super.onHiddenChanged(isVisible);

        // The fragment's hidden flag is passed straight through as the logo flag.
        setLogoVisible(isVisible);
    }

    @Override
    public void onKeyboardHide() {
        tosView.setVisibility(View.VISIBLE);
        // The terms link always comes back, but the logos are swapped only outside landscape.
        if (AppUtils.getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
            smallLogoView.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onKeyboardShow() {
        // Returns before touching views while viewCreated is false, since the view fields may not
        // be set yet.
        if (!viewCreated) {
            return;
        }
        tosView.setVisibility(View.GONE);
        if (AppUtils.getOrientation() != Configuration.ORIENTATION_LANDSCAPE) {
            smallLogoView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape shows the small logo, and any other orientation shows the large one.
        setLogoVisible(AppUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Set by the first onStart; every later call sees it set and calls presenter.onRestart.
     */
    private boolean resumeFlag = false;

    @Override
    public void onStart() {
        super.onStart();
        // The first start only sets the flag, and each later start calls onRestart.
        if (!resumeFlag) {
            resumeFlag = true;
        } else {
            presenter.onRestart();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            // Locks the host activity to portrait while this fragment is created.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void showError(String text) {
        showFloatingError(signUpButton, text);
    }

    @Override
    public void showError(int text) {
        showErrorById(signUpButton, text);
    }

    @Override
    public void startProgress() {
        requestId = showProgress();
    }

    @Override
    public void stopProgress() {
        hideProgress(requestId);
        requestId = -1L;
    }

    // Methods from FragmentOnClickListener

    @Override
    public boolean onClick(View v) {
        // Returns true for the two ids it handles and false otherwise, so the caller can handle
        // other views.
        switch (v.getId()) {
            case R.id.signupwithf_signup_action:
                // The birthday is sent with slashes, as produced by getBirthdayText.
                presenter.signUp(getNameText(), getBirthdayText());
                return true;
            case R.id.signupwithf_action_tos:
                presenter.openTos();
                return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injects the fragment's dependencies from the application graph as soon as it attaches.
        TinychatApplication.graph.injectSignUpSocialFragment(this);
    }

    @Override
    public void showTwitterSignUp() {
        // The Twitter and Facebook variants differ only in title string and drawable, and both
        // logos get the same image.
        setTitle(AppUtils.getString(R.string.login_with_twitter));
        logoView.setImageResource(R.drawable.ic_twitter_balloon);
        smallLogoView.setImageResource(R.drawable.ic_twitter_balloon);
    }

    @Override
    public void showFacebookSignUp() {
        setTitle(AppUtils.getString(R.string.login_with_facebook));
        logoView.setImageResource(R.drawable.ic_facebook_balloon);
        smallLogoView.setImageResource(R.drawable.ic_facebook_balloon);
    }

}
