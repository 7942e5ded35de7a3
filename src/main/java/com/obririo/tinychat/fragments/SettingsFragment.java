/*
 * Builds the settings screen from an XML preference resource and seeds it from the settings loaded
 * through App's SettingsFeature. Click handlers on single preferences open the user's own chat
 * room, a nickname dialog, an account settings page fetched as a URL, and the terms of service.
 * SettingsFragmentWrapper is the BaseFragment that hosts this screen as a child, supplies the
 * toolbar with a sign-out item, and passes in the Router through setRouter, which the join-room
 * and terms handlers use for navigation.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.activities.BaseActivity;
import com.obririo.tinychat.bll.AccountManager;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.SettingsFeature;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.ui.AnimatedBackgroundView;
import com.obririo.tinychat.ui.Dialogs;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import icepick.State;

import java.util.UUID;

public class SettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Set by the wrapper after the child is found or created; navigation handlers read it at click
	 * time.
	 */
	private Router router;

	private Preference nicknamePreference;

	private SettingsFeature settingsFeature;

	/**
	 * Hosts the preference screen inside a BaseFragment layout with a toolbar.
	 */
	public static class SettingsFragmentWrapper extends BaseFragment {

		/**
		 * Each new wrapper gets a new random tag for its child fragment; a wrapper the system
		 * rebuilds gets its saved tag back, so it finds its restored child.
		 */
		@State
		String fragmentTag = UUID.randomUUID().toString();

		private SettingsFragment settingsFragment;

		public static SettingsFragmentWrapper newInstance() {
			return new SettingsFragmentWrapper();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			setHasToolbar(true);
			setTitle(getString(R.string.settingsF_title));
			return inflater.inflate(R.layout.fragment_settings_wrapper,
					container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Injection comes before the router is handed to the child below.
			TinychatApplication.graph.injectSettingsFragmentWrapper(this);

			FragmentManager fragmentManager = getChildFragmentManager();
			settingsFragment =
					(SettingsFragment) fragmentManager.findFragmentByTag(fragmentTag);
			// The child is created and added only when none is found under the tag, so the
			// settings screen is not added twice. A restored child gets the router too.
			if (settingsFragment == null) {
				settingsFragment = new SettingsFragment();
				FragmentTransaction transaction =
						fragmentManager.beginTransaction();
				transaction
						.replace(R.id.fragment_settings_surrogate,
								settingsFragment, fragmentTag);
				transaction.commit();
			}
			settingsFragment.setRouter(router);
		}

		@Override
		public boolean handleMenuItem(MenuItem item) {
			// Sign-out logs out first, then replaces the whole navigation stack with the sign-in
			// menu; other items go to the base handler.
			if (item.getItemId() == R.id.menu_settings_sign_out) {
				AccountManager.logout();
				router.resetStack(new SignInMenuFragment());
				return true;
			}
			return super.handleMenuItem(item);
		}

		@Override
		public void configureToolbar(Toolbar toolbar) {
			// The settings menu is inflated before the base setup runs on the toolbar.
			toolbar.inflateMenu(R.menu.settings);
			super.configureToolbar(toolbar);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference tree is loaded here, with a null root key for the whole resource, while
		// onCreatePreferences stays empty. Each findPreference result below is checked for null
		// because a key may be absent from the resource.
		setPreferencesFromResource(R.xml.fragment_settings, null);

		settingsFeature = App.getInstance().getSettingsFeature();
		SettingsFeature.Settings settings = settingsFeature.loadSettings();

		Preference joinRoom =
				findPreference(getString(R.string.pref_personal_join_room_key));
		if (joinRoom != null) {
			// Opens a chat room named after the login name, of unknown type, only when signed in
			// and online; every branch returns true, so the click counts as handled.
			joinRoom.setOnPreferenceClickListener(preference -> {
				if (App.getInstance().IsLogined()) {
					if (!NetworkManager.isConnected()) {
						AppUtils.showToastResource(R.string.no_internet_connection);
						return true;
					}
					RoomEntity entity = new RoomEntity();
					entity.room = App.getInstance().GetLoginName();
					entity.type = RoomEntity.TYPE_UNKNOWN;
					router.showChatRoomAfter(ChatRoomFragment.newInstance(entity), ChatCategoriesFragment.class);
				} else {
					AppUtils.showToastResource(R.string.not_signed_in);
				}
				return true;
			});
		}

		nicknamePreference =
				findPreference(getString(R.string.pref_personal_nickname_key));
		if (nicknamePreference != null) {
			// The summary shows the stored nickname, and a click opens the nickname dialog.
			nicknamePreference.setDefaultValue(settings.nickname);
			nicknamePreference.setSummary(settings.nickname);
			nicknamePreference.setOnPreferenceClickListener(preference -> {
				showNicknameDialog();
				return true;
			});
		}

		Preference pmsReceive =
				findPreference(getString(R.string.pref_personal_pms_receive_key));
		if (pmsReceive != null) {
			pmsReceive.setDefaultValue(settings.receivePms);
		}

		Preference youtubeReceive =
				findPreference(getString(R.string.pref_personal_youtube_receive_key));
		if (youtubeReceive != null) {
			youtubeReceive.setDefaultValue(settings.receiveYoutube);
		}

		Preference notificationSounds =
				findPreference(getString(R.string.pref_personal_notification_sounds_key));
		if (notificationSounds != null) {
			notificationSounds
					.setDefaultValue(settings.notificationSounds);
		}

		Preference accountSettings =
				findPreference(getString(R.string.pref_account_settings_key));
		if (accountSettings != null) {
			accountSettings.setOnPreferenceClickListener(preference -> {
				if (!App.getInstance().IsLogined()) {
					AppUtils.showToastResource(R.string.not_signed_in);
					return true;
				}
				BaseActivity activity = (BaseActivity) getActivity();
				// Progress is shown under an id and hidden with that id as the callback's first
				// step, so it goes away on both failure and success.
				long id = activity.showProgress();
				App.getInstance().GetSettingsUrl(url -> {
					activity.hideProgress(id);
					if (url == null) {
						AppUtils.showToastResource(R.string.toasts_connection_failed);
						return;
					}
					// Nothing opens when getView() returns null, even though the URL arrived.
					if (getView() == null) {
						return;
					}
					App.getInstance().getBrowserHelper().openUrl(activity, url);
				});
				return true;
			});
		}

		Preference termsOfService =
				findPreference(getString(R.string.prefkey_terms_of_service));
		if (termsOfService != null) {
			termsOfService.setOnPreferenceClickListener(preference -> {
				TosFragment tosFragment = new TosFragment();
				router.show(tosFragment);
				return true;
			});
		}

		Preference preference =
				findPreference(getString(R.string.prefkey_current_version));
		if (preference != null) {
			// The summary shows the app version only when it is non-empty; otherwise the
			// resource's summary stays.
			String versionName = settingsFeature.getAppVersion();
			if (!TextUtils.isEmpty(versionName)) {
				preference.setSummary(versionName);
			}
		}

	}

	/**
	 * Drives the nickname dialog: validity comes from App.IsValidName, the in-use check always
	 * answers false, and the current nickname is reloaded from settings on each request. A
	 * confirmed nickname updates the summary and is saved through SettingsFeature.
	 */
	private Dialogs.AskNicknameDialogHandler dialogHandler =
			new Dialogs.AskNicknameDialogHandler() {

				@Override
				public boolean isNicknameInUse(String nickname) {
					return false;
				}

				@Override
				public boolean isNicknameValid(String nickname) {
					return App.IsValidName(nickname);
				}

				@Override
				public String getNickname() {
					SettingsFeature.Settings settings = settingsFeature.loadSettings();
					return settings.nickname;
				}

				@Override
				public void onNicknameConfirmed(String nickname,
						boolean close) {
					nicknamePreference.setSummary(nickname);
					settingsFeature.setNickname(nickname);
				}

				@Override
				public void onDismiss() {

				}

				@Override
				public Event getEvent() {
					return null;
				}

				@Override
				public int getErrorCode() {
					return 2;
				}
			};

	private void showNicknameDialog() {
		Dialogs dialogs = new Dialogs(getContext());
		dialogs.showNicknameDialog(dialogHandler);
	}

	/**
	 * AnimatedBackgroundView is toggled both here and in onResume, so one pause and resume flips it
	 * twice.
	 */
	@Override
	public void onPause() {
		AnimatedBackgroundView.toggle();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnimatedBackgroundView.toggle();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState,
			String rootKey) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Called by the wrapper each time it finds or creates this fragment.
	 */
	public void setRouter(Router router) {
		this.router = router;
	}
}
