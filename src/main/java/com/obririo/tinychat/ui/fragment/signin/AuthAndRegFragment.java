/*
 * Shows one form that serves both signing in and registering, with the mode chosen by mIsSignUp
 * before the view is built. In sign-in mode the email, birthday and ToS views are hidden; in
 * sign-up mode the reset-password button is hidden. Clicks arrive through onClick, and the input
 * values are handed to AuthPresenter, which answers through the AuthView methods by marking
 * fields, showing messages under the submit button or toggling progress. Birthday prompts opened
 * by the presenter are tracked in dialogClosers so they close with the view, and keyboard events
 * hide the ToS link while typing in sign-up mode.
 */
package com.obririo.tinychat.ui.fragment.signin;

import air.com.tinychat.mobile.R;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.AccountManager;
import com.obririo.tinychat.fragments.FragmentOnClickListener;
import com.obririo.tinychat.fragments.KeyboardTracker;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Box;
import com.obririo.tinychat.presentation.presenter.signin.AuthPresenter;
import com.obririo.tinychat.presentation.view.signin.AuthView;
import com.obririo.tinychat.ui.Dialogs;
import com.obririo.tinychat.ui.TextInputView;
import com.obririo.tinychat.ui.fragment.MvpFragment;

import icepick.State;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AuthAndRegFragment extends MvpFragment implements AuthView, FragmentOnClickListener, KeyboardTracker {

    /**
     * Package-private because the presenter binder for this fragment assigns it from outside the
     * class.
     */
    AuthPresenter presenter;
    private TextInputView nameInput;
    private TextInputView emailInput;
    private TextInputView passwordInput;
    private TextInputView birthdayInput;
    private Button submitButton;
    private Button resetPasswordButton;
    private TextView tosView;

    /**
     * Read once in onViewCreated to pick the layout, so setSignUp must run before the view is
     * created. It is marked for Icepick so a saved mode can be restored.
     */
    @State
    boolean mIsSignUp = false;
    /**
     * Closers of open birthday dialogs. An entry is added when a dialog opens and removed when
     * that dialog is cancelled or dismissed; all are closed and dropped when the view is destroyed.
     */
    private final List<Dialogs.DialogCloser> dialogClosers = new ArrayList<>();
    /**
     * Handle returned by showProgress and passed back to hideProgress. stopProgress resets it to
     * -1 once the indicator is hidden.
     */
    @State
    private long progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_authorization_menu, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TinychatApplication.graph.injectAuthAndRegFragment(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageButton backButton = AppUtils.findView(view, R.id.back_button);
        final TextView title = AppUtils.findView(view, R.id.fragment_name);

        // Fields initialization
        nameInput = AppUtils.findView(view, R.id.signinf_name);
        // Shared by the name, email and password inputs: the keyboard is hidden only when none of
        // the four inputs holds focus, so moving between fields keeps it open. The lambda reads
        // the fields when it runs, so assigning emailInput and the others below is early enough.
        View.OnFocusChangeListener onFocus = (v, hasFocus) -> {
            if (!nameInput.hasFocus() && !emailInput.hasFocus() && !birthdayInput.hasFocus() && !passwordInput.hasFocus()) {
                AppUtils.hideSoftInput(v);
            }
        };
        nameInput.setOnFocusChangeListener(onFocus);
        emailInput = AppUtils.findView(view, R.id.text_email);
        emailInput.setOnFocusChangeListener(onFocus);
        passwordInput = AppUtils.findView(view, R.id.text_pass);
        passwordInput.setOnFocusChangeListener(onFocus);
        birthdayInput = AppUtils.findView(view, R.id.birthday_date);

        // The birthday field never takes typed text: gaining focus drops it at once, hides the
        // keyboard and opens a date picker whose result is written back into the field.
        View.OnFocusChangeListener onBirthdayFocus = (v, hasFocus) -> {
            if (!nameInput.hasFocus() && !emailInput.hasFocus() && !passwordInput.hasFocus() && !birthdayInput.hasFocus()) {
                AppUtils.hideSoftInput(v);
            }
            if (birthdayInput.hasFocus()) {
                birthdayInput.clearFocus();
                AppUtils.hideSoftInput(v);

                DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), (view1, year, month, dayOfMonth) -> {
                    // DatePicker months are zero-based, hence the +1. Month index 2, day 5 and
                    // year Y give "3.5.Y", which signUp turns into "3/5/Y".
                    String date = (month + 1) + "." + dayOfMonth + "." + year;
                    birthdayInput.setText(date);
                }, 1900, 1, 1);

                // Bounds are relative to the current year Y, and each subtraction applies to the
                // previous value: the latest selectable date is today's date in Y-13, the picker
                // opens on Y-18, and the earliest date is Y-100 (13+5+82).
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
        submitButton = AppUtils.findView(view, R.id.sign_in_button);

        resetPasswordButton = AppUtils.findView(view, R.id.reset_password_button);
        tosView = AppUtils.findView(view, R.id.signinf_tos_action);


        // Initial view state
        if (!mIsSignUp) {
            // Sign-in mode keeps only name, password and reset-password, and labels the button and
            // title as sign-in. Sign-up mode hides just the reset-password button.
            emailInput.setVisibility(View.GONE);
            birthdayInput.setVisibility(View.GONE);
            submitButton.setText(R.string.signin_action);
            title.setText(R.string.signin_action);
            tosView.setVisibility(View.GONE);
        } else {
            resetPasswordButton.setVisibility(View.GONE);
        }


        // The back button navigates through the router directly; onClick's back_button case only
        // consumes the click.
        backButton.setOnClickListener(v -> router.goBack());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tosView = null;
        // Open birthday dialogs close with the view. Each closer logs out, as a cancel does.
        for (Dialogs.DialogCloser dialogCloser : dialogClosers) {
            dialogCloser.close();
        }
        dialogClosers.clear();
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
    public void showError(String message) {
        showFloatingError(submitButton, message);
    }

    @Override
    public void showError(int resId) {
        showErrorById(submitButton, resId);
    }

    @Override
    public void showNameError(int errorResId) {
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
        // The handler is built before the closer exists, so it reaches the closer through this
        // Box, which stays empty until showBirthdayDialog returns.
        final Box<Dialogs.DialogCloser> box = new Box<>();
        Dialogs.OpenRequestBirthdayDialogHandler handler = new Dialogs.OpenRequestBirthdayDialogHandler() {
            @Override
            public void onBirthdaySelected(String date) {
                presenter.loginWithBirthdate(date);
            }

            @Override
            public void onCancel() {
                // Cancelling logs the account out; only onBirthdaySelected goes on to
                // loginWithBirthdate.
                AccountManager.logout();
                // The null check skips removal when the wrapping closer started the close, because
                // that closer empties the box first. This keeps dialogClosers unchanged while
                // onDestroyView loops over it.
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
        // The stored closer wraps the dialog's own closer: it logs out, empties the box, then
        // closes. This wrapper is what dialogClosers holds and what the handlers remove.
        box.value = () -> {
            AccountManager.logout();
            box.value = null;
            closer.close();
        };

        dialogClosers.add(box.value);
    }

    @Override
    public boolean onClick(View view) {
        // Returns true for the ids handled here and false for any other id. The back_button case
        // consumes the click without acting.
        switch (view.getId()) {
            case R.id.back_button:

                break;
            case R.id.reset_password_button:
                presenter.openExternalUri(Uri.parse(getString(R.string.reset_password_url)));
                break;

            case R.id.sign_in_button:
                // The same button submits either form, routed by the mode fixed at view creation.
                if (mIsSignUp) {
                    signUp();
                } else {
                    signIn();
                }
                return true;


            case R.id.signinf_tos_action:
                presenter.openTos();
                return true;

            default:
                return false;
        }
        return true;
    }

    private void signIn() {
        String name = nameInput.getText();
        String password = passwordInput.getText();
        presenter.signIn(name, password);
    }

    private void signUp() {
        String name = nameInput.getText();
        String email = emailInput.getText();
        String password = passwordInput.getText();
        // Dots from the picker's month.day.year text become slashes, so "3.5.Y" is sent as
        // "3/5/Y".
        String birthday = birthdayInput.getText().replace(".", "/");
        presenter.signUp(name, email, birthday, password);
    }


    // ToS visibility
    private void updateTosVisibility(boolean keyboardVisible) {
        // Keyboard events can arrive when no view exists, and then nothing is touched. Only
        // sign-up mode changes the ToS link, hiding it while the keyboard is up; in sign-in mode
        // it stays as onViewCreated left it.
        if (!this.viewCreated) {
            return;
        }
        if (mIsSignUp) {
            if (keyboardVisible) {
                tosView.setVisibility(View.GONE);
            } else {
                tosView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onKeyboardShow() {
        if (!this.viewCreated) {
            return;
        }
        updateTosVisibility(true);
    }

    @Override
    public void onKeyboardHide() {
        updateTosVisibility(false);
    }

    /**
     * Takes effect only when called before onViewCreated, the sole place where the mode is applied
     * to the views.
     */
    public void setSignUp(boolean signUp) {
        mIsSignUp = signUp;
    }




}
