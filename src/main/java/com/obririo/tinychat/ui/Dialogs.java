/*
 * Builds and shows the app's modal AlertDialogs, one method per prompt: room name, nickname, room
 * and broadcast passwords, captcha, web page, lurker conversion, permissions, subscription,
 * sign-in and birthday. Most show methods take a handler interface, tie its callbacks to the
 * button, cancel and dismiss listeners, show the dialog, then recolor its buttons through
 * styleDialogButtons. Every show method except showEnterRoomDialog returns a DialogCloser that
 * dismisses the dialog from code. Cancel (back key or outside touch) reaches handlers through
 * OnCancelListener, while dismiss follows every close, so a handler can get onCancel and then
 * onDismiss. The only shared state is the Context used to build dialogs and inflate layouts.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.BulletSpan;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.obririo.tinychat.os.AppUtils.checkState;
import static com.obririo.tinychat.os.AppUtils.getColorResource;
import static com.obririo.tinychat.os.AppUtils.getString;
import static com.obririo.tinychat.os.AppUtils.isEmptyText;

public class Dialogs {
	private static final Logger log = LoggerFactory.getLogger(Dialogs.class);

	public interface EnterRoomDialogHandler {
		void onRoomNameEntered(String roomName);
	}

	/**
	 * getErrorCode picks the title, button text and message and must be 0 to 3; isNicknameValid
	 * and isNicknameInUse feed the validator; getEvent may return null, and when it does not, each
	 * firing revalidates the current text.
	 */
	public interface AskNicknameDialogHandler {
		void onDismiss();
		void onNicknameConfirmed(String nickName, boolean needChange);
		boolean isNicknameValid(String nickName);
		Event getEvent();
		boolean isNicknameInUse(String nickName);
		int getErrorCode();
		String getNickname();
	}

	/**
	 * onCancel also runs when the confirmed password is empty after trimming, and onDismiss
	 * follows every close.
	 */
	public interface OpenRoomAskRoomPasswordDialogHandler {
		void onDismiss();
		void onPasswordEntered(String passwd);
		void onCancel();
	}

	public interface OpenRequestBirthdayDialogHandler {
		void onDismiss();
		void onBirthdaySelected(String birthday);
		void onCancel();
	}

	public interface StartBroadcastAskPasswordHandler {
		void onCancel();
		void onPasswordEntered(String pass);
	}

	public interface GoToLogin {
		void onDismiss();
		void onCancel();
	}

	public interface SingInDialogHandler {
		void onConfirm();
	}

	public interface AskPermissions4BroadcastHandler {
		void onDismiss();
		void onTry();
		void onDeny();
	}

	/**
	 * isSubscriptionRequired decides whether the positive button leads to onSubscribe or to
	 * onSignIn; getFeatureId only selects the feature name shown in the message.
	 */
	public interface SubscriptionDialogHandler {
		void onDismiss();
		int getFeatureId();
		boolean isSubscriptionRequired();
		void onSubscribe();
		void onSignIn();
	}

	/**
	 * getCaptchaUrl is handed to CaptchaView through its getToken callback; a solved token and an
	 * error each close the dialog after reporting.
	 */
	public interface SolveCaptchaDialogHandler {
		void onDismiss();
		String getCaptchaUrl();
		void onCaptchaSolved(String apiVersion, String token);
		void onLurk();
		void onCancel();
		void onCaptchaError(String apiVersion, Exception e);
	}

	public interface AskConvertFromLurkerToNormalHandler {
		void onDismiss();
		void onConvert();
	}

	/**
	 * Used for AlertDialog.Builder and LayoutInflater; string and color lookups go through
	 * AppUtils instead.
	 */
	private Context context;

	public Dialogs(Context context) {
		this.context = context;
	}

	/**
	 * Validates as the user types and again on Done, and only a trimmed name that passes reaches
	 * onRoomNameEntered. Cancel just closes the dialog, with no callback, and nothing is returned
	 * to close it from code.
	 */
	public void showEnterRoomDialog(final EnterRoomDialogHandler handler) {
		AppUtils.checkState(handler != null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(AppUtils.getString(R.string.dialog_enter_room_title));

		View content = LayoutInflater.from(context).inflate(R.layout.dialog_new_room, null);
		final EditText roomnameEdit = AppUtils.findView(content, R.id.enterRoomD_room_name);

		builder.setView(content);

		// Null listeners only make the buttons exist; the real ones are set in the OnShowListener
		// so a failed check keeps the dialog open instead of the builder's automatic dismiss.
		builder.setPositiveButton(AppUtils.getString(R.string.dialog_enter_room_done), null);
		builder.setNegativeButton(AppUtils.getString(R.string.dialog_enter_room_cancel), null);

		// Sets or clears the field's error and returns true only when it is cleared; the empty
		// check runs first, so App.IsValidName never sees empty text.
		final AppUtils.Func1<String, Boolean> validator = userName -> {
			final String error;

			if (isEmptyText(userName)) {
				error = getString(R.string.dialog_enter_room_error_empty);
			} else if (!App.IsValidName(userName)) {
				error = getString(R.string.dialog_enter_room_error_invalid);
			} else {
				error = null;
			}
			roomnameEdit.setError(error);
			return error == null;
		};

		roomnameEdit.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			// Checks the raw text, while Done trims first, so surrounding spaces are judged while
			// typing but stripped on submit.
			@Override public void afterTextChanged(Editable s) {
				validator.apply(s.toString());
			}
		});

		final AlertDialog dialog = builder.create();

		// The dialog's buttons can only be fetched once it is shown, so their click listeners are
		// attached here.
		dialog.setOnShowListener(dialog1 -> {
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> dialog1.cancel());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColorResource(R.color.secondary_text));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
				String roomName = roomnameEdit.getText().toString().trim();

				if (validator.apply(roomName)) {
					handler.onRoomNameEntered(roomName);
					// Dismisses only after the handler has the name; an invalid name leaves the
					// dialog open with the field error visible.
					dialog1.dismiss();
				}
			});
		});
		dialog.show();
		styleDialogButtons(dialog);
	}

	/**
	 * The single button and the back key both call onCancel, and either close then calls
	 * onDismiss, so the handler sees onCancel followed by onDismiss.
	 */
	public DialogCloser showGoToLoginDialog(final GoToLogin handler) {
		AppUtils.checkState(handler != null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View content = LayoutInflater.from(context).inflate(R.layout.dialog_guest_session_timeout, null);
		builder.setOnCancelListener(dialog -> {
			handler.onCancel();
		});
		builder.setView(content);
		builder.setPositiveButton(getString(R.string.dialog_timeout_for_guest_cancel), (dialog1, which) -> handler.onCancel());

		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(dialog1 -> handler.onDismiss());
		dialog.show();
		styleDialogButtons(dialog);
		return dialog::dismiss;
	}

	/**
	 * Example of the code switch: 0 shows the second title and the plain done text; 3 the first
	 * title and the other done text; 1 adds the in-use message, clears the prefilled name and
	 * toasts on cancel; 2 picks the title by whether the current nickname is empty. Any other code
	 * throws before a dialog is built.
	 */
	public DialogCloser showNicknameDialog(final AskNicknameDialogHandler handler) {
		AppUtils.checkState(handler != null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final String title;
		final String msg;
		final int errorCode = handler.getErrorCode();
		String nick = handler.getNickname();
		final String positive;
		switch (errorCode) {
			case 0:
				title = getString(R.string.dialog_nickname_title2);
				positive = getString(R.string.dialog_nickname_done);
				msg = null;
				break;
			case 3:
				title = getString(R.string.dialog_nickname_title);
				positive = getString(R.string.dialog_nickname_done2);
				msg = null;
				break;
			case 1:
				title = getString(R.string.dialog_nickname_title);
				positive = getString(R.string.dialog_nickname_done2);
				msg = getString(R.string.dialog_nickname_message_inuse);
				// Cleared so the name that is already taken is not prefilled.
				nick = "";
				builder.setOnCancelListener(d -> {
					AppUtils.showToastResource(R.string.chat_room_nickinuse);
				});
				break;
			case 2:
				title = getString(isEmptyText(nick) ? R.string.dialog_nickname_title : R.string.dialog_nickname_title2);
				positive = getString(R.string.dialog_nickname_done);
				msg = null;
				break;
			default:
				throw AppUtils.unreachableError();
		}
		builder.setTitle(title);
		// Only code 1 sets a message; for the rest msg is null and no message area is added.
		if (!isEmptyText(msg)) {
			builder.setMessage(msg);
		}
		View content = LayoutInflater.from(context).inflate(R.layout.dialog_nickname, null);

		final EditText nicknameEdit = AppUtils.findView(content, R.id.user_nick);
		// Shared reader of the trimmed field text, used by the event listener, the text watcher
		// and the positive button alike.
		final AppUtils.Func<String> getNickname = () -> nicknameEdit.getText().toString().trim();
		final AppUtils.Func1<String, Boolean> validator = userName -> {
			final String error;

			if (isEmptyText(userName)) {
				error = getString(R.string.dialog_nickname_error_empty);
			} else if (!handler.isNicknameValid(userName)) {
				error = getString(R.string.toasts_chatroom_nick_invalid);
			} else if (handler.isNicknameInUse(userName)) {
				error = getString(R.string.chat_room_nickinuse);
			} else {
				error = null;
			}
			nicknameEdit.setError(error);
			return error == null;
		};
		final Event event = handler.getEvent();
		final Event.Listener listener;

		if (event != null) {
			// Revalidates when the handler's event fires, so the error reflects answers such as
			// in-use status that changed since the last edit.
			listener = (source, event1, arg) -> {
				String userName = getNickname.get();

				validator.apply(userName);
			};
			// The listener stays reachable through the dismiss lambda that captures it, which
			// removes it from the event on close.
			event.addWeak(listener);
		} else {
			listener = null;
		}
		// Set before the watcher is added, so prefilling does not run the validator or flag an
		// empty starting name.
		nicknameEdit.setText(nick);
		nicknameEdit.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) {
				validator.apply(getNickname.get());
			}
		});
		builder.setView(content);

		builder.setPositiveButton(positive, null);

		builder.setNegativeButton(getString(R.string.dialog_nickname_cancel), null);

		final AlertDialog dialog = builder.create();

		dialog.setOnShowListener(dialog1 -> {
			final AppUtils.Action onClick = () -> {
				String userName = getNickname.get();

				if (validator.apply(userName)) {
					// This dialog always passes true for needChange.
					handler.onNicknameConfirmed(userName, true);
					dialog1.dismiss();
				}
			};
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> onClick.run());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> dialog1.cancel());
		});
		// Any close, including one through the returned DialogCloser, unhooks the event listener
		// and then notifies the handler.
		dialog.setOnDismissListener(dialog1 -> {
			if (event != null && listener != null) {
				event.remove(listener);
			}
			handler.onDismiss();
		});
		dialog.show();
		styleDialogButtons(dialog);
		return dialog::dismiss;
	}

	public DialogCloser showRoomPasswordDialog(final OpenRoomAskRoomPasswordDialogHandler handler) {
		AppUtils.checkState(handler != null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(getString(R.string.dialog_password_title));

		View content = LayoutInflater.from(context).inflate(R.layout.dialog_room_passwd, null);
		final EditText passwordEdit = AppUtils.findView(content, R.id.room_pass);

		builder.setView(content);

		// An empty password after trimming toasts and calls onCancel instead of onPasswordEntered;
		// either way the builder's button closes the dialog, and onDismiss follows.
		builder.setPositiveButton(getString(R.string.dialog_password_done), (dialog, which) -> {
			String pass = passwordEdit.getText().toString().trim();

			if (TextUtils.isEmpty(pass)) {
				AppUtils.showToastResource(R.string.toasts_connection_pass_failed);
				handler.onCancel();
			} else {
				handler.onPasswordEntered(pass);
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_password_cancel), (dialog, which) -> {
			handler.onCancel();
		});
		// Back or an outside touch also calls onCancel, so each close other than a non-empty
		// confirm reaches onCancel once before onDismiss.
		builder.setOnCancelListener(dialog -> {
			handler.onCancel();
		});
		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(dialog1 -> handler.onDismiss());
		dialog.show();
		styleDialogButtons(dialog);
		return dialog::dismiss;
	}

	/**
	 * The Lurk button calls onLurk, back calls onCancel, a solved or failed captcha reports and
	 * dismisses, and onDismiss follows each of these.
	 */
	public DialogCloser showCaptchaDialog(SolveCaptchaDialogHandler handler) {
		AppUtils.checkState(handler != null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final View content = LayoutInflater.from(context).inflate(R.layout.dialog_captcha, null);

		builder.setView(content);

		final CaptchaView captchaView = AppUtils.findView(content, R.id.captcha_view);

		builder.setTitle(getString(R.string.dialog_captcha_title));
		builder.setOnCancelListener(dialog -> {
			handler.onCancel();
		});
		builder.setNegativeButton(R.string.dialog_captcha_proceed_lurk, (dialog, which) -> {
			handler.onLurk();
		});
		final AlertDialog dialog = builder.create();

		// Outside touches do not close the dialog, but the back key still cancels it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(dialog1 -> handler.onDismiss());
		// Loading is deferred until the dialog is shown; the handler set below is already in place
		// by then.
		dialog.setOnShowListener(dialog1 -> captchaView.loadCaptcha());
		captchaView.setUseProgress(true);
		captchaView.setHandler(new CaptchaView.CaptchaHandler() {
			@Override public String getToken() {
				return handler.getCaptchaUrl();
			}
			@Override public void onToken(final String apiVersion, final String token) {
				handler.onCaptchaSolved(apiVersion, token);
				dialog.dismiss();
			}
			@Override public void onError(String apiVersion, Exception e) {
				handler.onCaptchaError(apiVersion, e);
				dialog.dismiss();
			}
		});
		dialog.show();
		styleDialogButtons(dialog);
		return dialog::dismiss;
	}

	/**
	 * A progress bar is shown until the first page becomes visible, then the WebView replaces it.
	 * No handler is involved; the Close button or the returned DialogCloser ends it.
	 */
	public DialogCloser showWebDialog(String url, String title) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final View content = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null);
		builder.setView(content);
		final ProgressBar progress = AppUtils.findView(content, R.id.dialog_progress);
		progress.setVisibility(View.VISIBLE);
		final WebView webView = AppUtils.findView(content, R.id.dialog_webview);
		webView.setVisibility(View.GONE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageCommitVisible(WebView view, String url) {
				super.onPageCommitVisible(view, url);
				webView.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}
			@Override public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			// Loading the link here and returning true keeps navigation inside this WebView.
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// Loading starts before the dialog is shown; the dialog's views already exist because they
		// were inflated above.
		webView.loadUrl(url);
		builder.setTitle(title);
		builder.setNegativeButton(R.string.dialog_close, null);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		styleDialogButtons(dialog);
		return dialog::dismiss;
	}

	/**
	 * Convert calls onConvert, the other button only closes, an outside touch also closes, and
	 * onDismiss follows every close. styleDialogButtons is not applied here.
	 */
	public DialogCloser showConvertFromLurkerDialog(final AskConvertFromLurkerToNormalHandler handler) {
		checkState(handler != null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.dialog_lurker_title));
		builder.setMessage(R.string.dialog_lurker_message);
		builder.setPositiveButton(getString(R.string.dialog_lurker_positive), (dialog, which) -> {
			handler.onConvert();
		});
		builder.setNegativeButton(R.string.dialog_lurker_negative, null);
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(dialog1 -> handler.onDismiss());
		dialog.show();
		return dialog::dismiss;
	}

	/**
	 * Each showing reports exactly one of onPasswordEntered or onCancel: a confirm reports from
	 * the button, and any other close reports from the dismiss listener.
	 */
	public DialogCloser showBroadcastPasswordDialog(final StartBroadcastAskPasswordHandler handler) {
		AppUtils.checkState(handler != null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(getString(R.string.dialog_password_broadcast_title));

		final View content = LayoutInflater.from(context).inflate(R.layout.dialog_room_passwd, null);
		final EditText passwordEdit = AppUtils.findView(content, R.id.room_pass);

		builder.setView(content);

		builder.setPositiveButton(getString(R.string.dialog_password_done), (dialog, which) -> {
			// This button reports for itself, so the dismiss that follows reports nothing.
			((AlertDialog) dialog).setOnDismissListener(null);
			final String pass = passwordEdit.getText().toString().trim();

			// Example: "  " trims to empty, so the user gets a toast and the handler gets
			// onCancel, not an empty password.
			if (TextUtils.isEmpty(pass)) {
				AppUtils.showToastResource(R.string.toasts_broadcast_pass_failed);
				handler.onCancel();
			} else {
				handler.onPasswordEntered(pass);
			}
		});
		builder.setNegativeButton(getString(R.string.dialog_password_cancel), null);
		final AlertDialog dialog = builder.create();

		// onCancel runs on every other close: the cancel button, back, or a close from code.
		dialog.setOnDismissListener(dialog1 -> handler.onCancel());
		dialog.show();
		styleDialogButtons(dialog);
		return dialog::dismiss;
	}

	/**
	 * Try calls onTry, and both the dismiss button and a cancel call onDeny; onDismiss follows
	 * each close.
	 */
	public DialogCloser showBroadcastPermissionsDialog(final AskPermissions4BroadcastHandler handler) {
		AppUtils.checkState(handler != null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(getString(R.string.dialog_permissions_title));

		View content = LayoutInflater.from(context).inflate(R.layout.dialog_request_permissions, null);

		builder.setView(content);

		builder.setPositiveButton(getString(R.string.dialog_permissions_try), (dialog, which) -> {
			handler.onTry();
		});
		builder.setNegativeButton(getString(R.string.dialog_permissions_dismiss), (dialog, which) -> {
			handler.onDeny();
		});
		builder.setOnCancelListener(dialog -> {
			handler.onDeny();
		});
		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(dialog1 -> handler.onDismiss());
		dialog.show();
		styleDialogButtons(dialog);
		return dialog::dismiss;
	}

	public DialogCloser showSubscriptionDialog(SubscriptionDialogHandler handler) {
		checkState(handler != null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.dialog_subscription_title);

		final String featureName;

		// Feature id 1 selects the large-video name; any other id, such as 0, selects the default
		// name. The chosen name is formatted into the message below.
		switch (handler.getFeatureId()) {
			case 1:
				featureName = getString(R.string.dialog_subscription_feature_large_video);
				break;
			default:
				featureName = getString(R.string.dialog_subscription_feature_default);
				break;
		}
		// The positive button's text and callback follow the same choice as the message, so the
		// label always matches the action it triggers.
		if (handler.isSubscriptionRequired()) {
			builder.setMessage(String.format(getString(R.string.dialog_subscription_subscription_required), featureName));
			builder.setPositiveButton(getString(R.string.dialog_subscription_subscribe), (dialog, which) -> {
				handler.onSubscribe();
			});
		} else {
			builder.setMessage(String.format(getString(R.string.dialog_subscription_signin_required), featureName));
			builder.setPositiveButton(getString(R.string.dialog_subscription_signin), (dialog, which) -> {
				handler.onSignIn();
			});
		}
		// Refuse has no callback of its own; the handler learns of it only through onDismiss.
		builder.setNegativeButton(getString(R.string.dialog_subscription_refuse), null);
		final AlertDialog dialog = builder.create();

		dialog.setOnDismissListener(dialog1 -> handler.onDismiss());
		dialog.show();
		styleDialogButtons(dialog);
		return dialog::dismiss;
	}

	/**
	 * Only the positive button reaches the handler, through onConfirm; refusing or cancelling
	 * closes the dialog without any callback.
	 */
	public DialogCloser showSignInDialog(SingInDialogHandler handler) {
		checkState(handler != null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.dialog_signin_title);

		View content = LayoutInflater.from(context).inflate(R.layout.dialog_ask_sign_in, null);

		builder.setView(content);

		final List<String> strings = Arrays.asList(
			getString(R.string.dialog_ask_sign_in_benefit_1),
			getString(R.string.dialog_ask_sign_in_benefit_2),
			getString(R.string.dialog_ask_sign_in_benefit_3)
		);
		final SpannableStringBuilder sb = new SpannableStringBuilder();

		// Each benefit becomes "text\n" under a BulletSpan, followed by an unspanned "\n" that
		// leaves a blank line; e.g. "A" spans 0 to 2, then the builder's length is 3 and the next
		// item starts there.
		for (String string : strings) {
			final int start = sb.length();

			sb.append(string);
			sb.append('\n');
			sb.setSpan(new BulletSpan(20, 40), start, sb.length(), 0);
			sb.append('\n');
		}
		((TextView) AppUtils.findView(content, R.id.dialog_benefits)).setText(sb);

		builder.setPositiveButton(getString(R.string.dialog_signin_positive), (dialog, which) -> handler.onConfirm());

		builder.setNegativeButton(getString(R.string.dialog_signin_negative), null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		styleDialogButtons(dialog);
		return dialog::dismiss;
	}

	/**
	 * The handler receives the date as month/day/year with no zero padding, e.g. 3/5/2000 for 5
	 * March 2000. Cancel and back both call onCancel, and onDismiss follows every close.
	 */
	public DialogCloser showBirthdayDialog(final OpenRequestBirthdayDialogHandler handler) {
		AppUtils.checkState(handler != null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.dialog_birthday_title);

		View content = LayoutInflater.from(context).inflate(R.layout.request_birthday_dialog, null);
		DatePicker datePicker = AppUtils.findView(content, R.id.date_picker);

		builder.setView(content);

		builder.setPositiveButton("OK", (dialog, which) -> {
			// DatePicker months count from 0, hence the +1.
			handler.onBirthdaySelected((datePicker.getMonth() + 1) + "/" + datePicker.getDayOfMonth() + "/" + datePicker.getYear());
		});
		// calendar is moved back step by step, so the order matters. Max is 13 years ago, the start date
		// 18 years ago (13+5), and min 105 years ago (18+87). Month and day stay at today's.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 13);
		datePicker.setMaxDate(calendar.getTimeInMillis());
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 5);
		// Calendar.MONTH also counts from 0, matching what updateDate expects, so no adjustment is
		// needed here.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 87);
		datePicker.setMinDate(calendar.getTimeInMillis());
		builder.setNegativeButton(getString(R.string.dialog_birthday_cancel), (dialog, which) -> handler.onCancel());
		builder.setOnCancelListener(dialog -> handler.onCancel());
		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(dialog1 -> handler.onDismiss());
		dialog.show();
		styleDialogButtons(dialog);
		return dialog::dismiss;
	}

	/**
	 * Must run after show, since the buttons are fetched from the shown dialog; it dims the
	 * negative button and uses the secondary text color for the positive one.
	 */
	private void styleDialogButtons(AlertDialog dialog) {
		final Button leftButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		int unselectedFontColor = AppUtils.getColorResource(R.color.light_alpha_60);
		leftButton.setTextColor(unselectedFontColor);
		final Button rightButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		int selectedFontColor = AppUtils.getColorResource(R.color.secondary_text);
		rightButton.setTextColor(selectedFontColor);
	}

	/**
	 * Returned by the show methods as the dialog's dismiss, so close() runs the same dismiss
	 * listeners as a user close, e.g. onDismiss, or onCancel for the broadcast password dialog.
	 */
	public interface DialogCloser {
		void close();
	}
}
