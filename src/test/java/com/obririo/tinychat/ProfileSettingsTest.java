/*
 * Drives the user's own profile screen and the settings screen through the launched activity,
 * using menus, row taps and dialogs as a user would, then checks what the app keeps. openSettings
 * and tap are the shared steps: openSettings reaches the preference fragment inside its wrapper,
 * and tap finds a preference row by its key and clicks it. Each test starts its own session
 * (launch, then sign-in, registration or guest) with the inherited UserFlowTest helpers. They
 * share only the App singleton and the Engine data they set up.
 */
package com.obririo.tinychat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.SettingsFeature;
import com.obririo.tinychat.dal.LoginGiftDataEntity;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.fragments.CoinsFragment;
import com.obririo.tinychat.fragments.SettingsFragment;
import com.obririo.tinychat.fragments.TosFragment;
import com.obririo.tinychat.standin.Engine;
import com.obririo.tinychat.ui.fragment.profile.SelfProfileFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionsFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import air.com.tinychat.mobile.R;

/** The own profile (J42) and the settings screen (J52), from launch and sign-in. */
public class ProfileSettingsTest extends UserFlowTest {

    /** Directory menu Settings: the wrapper with its preference screen inside. */
    private SettingsFragment openSettings() {
        // The directory's menu item opens the wrapper; the assertion message prints whatever
        // fragment is on top when something else is there.
        menu(R.id.menu_chatCategories_settings);
        assertTrue(String.valueOf(top()), top() instanceof SettingsFragment.SettingsFragmentWrapper);
        // The preference fragment is a child of the wrapper, found by its container id. Tests that
        // come back to settings after another screen or a recreate repeat this lookup instead of
        // reusing an earlier fragment.
        return (SettingsFragment) top().getChildFragmentManager().findFragmentById(R.id.fragment_settings_surrogate);
    }

    /** Taps the preference row with the given key, as a user would. */
    private static void tap(SettingsFragment settings, int keyId) {
        RecyclerView list = settings.getListView();
        // The preference adapter maps a key to a row position. A negative result means no row has
        // that key, and the next assertion turns that into a failure naming the key.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(str(keyId));
        assertTrue("no preference " + str(keyId), position >= 0);
        // Scrolling and idling first lets the RecyclerView lay the row out, because
        // findViewHolderForAdapterPosition gives null for a position with no attached view.
        list.scrollToPosition(position);
        idle();
        click(list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static SettingsFeature settingsFeature() { return App.getInstance().getSettingsFeature(); }

    /** J42: name, coins and received gifts; the subscription bubble opens the plans, the coin balance the coin shop. */
    @Test
    public void ownProfileShowsNameCoinsAndGifts() {
        launch(null);
        register("alice");
        register("bob");
        Engine.grantCoins("bob", 10);
        boolean[] sent = {false};
        // The gift is sent through App with bob as the last account registered. The callback sets
        // the array flag only on a "success" status, and await polls that flag.
        App.getInstance().SendGift("alice", 1, "for you", false, r -> sent[0] = "success".equals(r.status));
        await("bob's gift to alice", () -> sent[0]);
        // Alice signs in only after the gift is sent, and the second launch starts the activity
        // with her session, so her profile loads with bob's gift.
        assertTrue("alice signed in", login("alice", "secret1").loggedIn);
        Engine.grantCoins("alice", 25);
        launch(null);

        menu(R.id.menu_chatCategories_profile);
        assertTrue(String.valueOf(top()), top() instanceof SelfProfileFragment);
        // The progress view turning GONE marks the profile data as loaded, so the field checks
        // below wait for it.
        await("profile loaded", () -> screen().findViewById(R.id.profileV_progress).getVisibility() == View.GONE);
        assertEquals("alice", text(screen(), R.id.profileV_nickname));
        assertEquals("35", text(screen(), R.id.profileV_coins_amount));
        assertEquals(str(R.string.subscriptions_type_upgrade), text(screen(), R.id.profileV_subscription));
        RecyclerView gifts = screen().findViewById(R.id.profileV_gift_container);
        // Adapter position 0 is the send tile, so bob's gift sits at position 1. Its image carries
        // the gift message "for you" as content description.
        assertEquals("the send tile and bob's gift", 2, gifts.getAdapter().getItemCount());
        assertEquals("for you", item(screen(), R.id.profileV_gift_container, 1).findViewById(R.id.giftImageP_image).getContentDescription());
        // a gift the service sends without a picture: an empty cell, the screen goes on
        LoginGiftDataEntity rose = new LoginGiftDataEntity(), blank = new LoginGiftDataEntity();
        rose.giftPic = "http://localhost:8089/gifts/rose.png";
        ((SelfProfileFragment) top()).setGifts(Arrays.asList(new LoginGiftDataEntity(), rose, blank), true, "alice");
        assertNull(item(screen(), R.id.profileV_gift_container, 2).findViewById(R.id.giftImageP_image));

        click(screen().findViewById(R.id.profileV_subscription_bubble));
        assertTrue(String.valueOf(top()), top() instanceof SubscriptionsFragment);
        // Back returns from the plans to the profile. The idle lets the transaction finish before
        // the balance area is looked up on the current screen.
        activity.onBackPressed();
        idle();
        click(screen().findViewById(R.id.profileV_balance_area));
        assertTrue(String.valueOf(top()), top() instanceof CoinsFragment);
    }

    /** J52: the version is shown; the nickname (checked, then saved) and the three switches are kept by SettingsFeature. */
    @Test
    public void settingsKeepNicknameAndSwitches() {
        startSignedIn("alice");
        SettingsFragment settings = openSettings();
        assertEquals("alice", settings.findPreference(str(R.string.pref_personal_nickname_key)).getSummary());
        assertEquals("1.0", settings.findPreference(str(R.string.prefkey_current_version)).getSummary());

        tap(settings, R.string.pref_personal_nickname_key);
        AlertDialog d = dialog();
        EditText nick = d.findViewById(R.id.user_nick);
        // A nickname with a space and "!" is refused: the dialog stays open and SettingsFeature
        // still holds "alice".
        nick.setText("no nick!");
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue("an invalid nickname keeps the dialog open", d.isShowing());
        assertEquals("alice", settingsFeature().getNickname());
        // A valid nickname closes the dialog and updates both the row's summary and the stored
        // nickname.
        nick.setText("Ally_2");
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(d.isShowing());
        assertEquals("Ally_2", settings.findPreference(str(R.string.pref_personal_nickname_key)).getSummary());
        assertEquals("Ally_2", settingsFeature().getNickname());

        assertTrue(settingsFeature().isPmsReceiveEnabled());
        // Each tap flips one switch from on to off. loadSettings shows that the PM switch also
        // reached the saved settings, not only the feature's getters.
        tap(settings, R.string.pref_personal_pms_receive_key);
        tap(settings, R.string.pref_personal_youtube_receive_key);
        tap(settings, R.string.pref_personal_notification_sounds_key);
        assertFalse(settingsFeature().isPmsReceiveEnabled());
        assertFalse(settingsFeature().isYoutubeReceiveEnabled());
        assertFalse(settingsFeature().isNotificationSoundsEnabled());
        assertFalse(settingsFeature().loadSettings().receivePms);
    }

    /** J52: account settings opens the engine's settings URL; terms of service; "my room" enters the own room. */
    @Test
    public void settingsOpenAccountPageTermsAndOwnRoom() {
        startSignedIn("alice");
        SettingsFragment settings = openSettings();
        tap(settings, R.string.pref_account_settings_key);
        // The account page shows in a dialog some time after the tap, so the wait polls for a
        // showing dialog that holds the WebView.
        await("account page", () -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.dialog_webview) != null);
        WebView page = dialog().findViewById(R.id.dialog_webview);
        // The loaded URL carries the signed-in user's name as the user query parameter.
        assertEquals("http://localhost:8089/settings?user=alice", shadowOf(page).getLastLoadedUrl());
        dialog().dismiss();

        tap(settings, R.string.prefkey_terms_of_service);
        assertTrue(String.valueOf(top()), top() instanceof TosFragment);
        activity.onBackPressed();
        idle();

        // After back, the settings fragment is looked up again under the wrapper on top before the
        // next tap.
        settings = (SettingsFragment) top().getChildFragmentManager().findFragmentById(R.id.fragment_settings_surrogate);
        tap(settings, R.string.pref_personal_join_room_key);
        assertTrue(String.valueOf(top()), top() instanceof ChatRoomFragment);
        ChatRoomFragment room = (ChatRoomFragment) top();
        await("entered own room", () -> room.getChatRoom().isEntered());
        // The user's own room has the user's name.
        assertEquals("alice", room.getChatRoom().getRoomName());
    }

    /** J52 rule: a guest is told to sign in for "my room" and for account settings. */
    @Test
    public void guestSettingsNeedSignIn() {
        launch(null);
        continueAsGuest();
        SettingsFragment settings = openSettings();
        tap(settings, R.string.pref_personal_join_room_key);
        assertEquals(str(R.string.not_signed_in), toast());
        // The refusal leaves the settings wrapper on top, with no room opened.
        assertTrue(top() instanceof SettingsFragment.SettingsFragmentWrapper);
        // Clearing the recorded toasts keeps the second check from passing on the first toast.
        ShadowToast.reset();
        tap(settings, R.string.pref_account_settings_key);
        assertEquals(str(R.string.not_signed_in), toast());
    }

    /** J52: settings rebuilt with the activity keep the place in the list, and a row still opens its page. */
    @Test
    public void recreatedSettingsKeepTheirPlaceAndWork() {
        ActivityController<MainActivity> controller = launchController(null);
        continueAsGuest();
        // Position 7 scrolls the list far enough that the vertical offset is above zero.
        openSettings().getListView().scrollToPosition(7);
        idle();
        controller.recreate();
        // recreate destroys and rebuilds the activity, so the inherited activity field has to
        // point at the new instance, which the helpers read screens through.
        activity = controller.get();
        idle();
        SettingsFragment settings = (SettingsFragment) top().getChildFragmentManager().findFragmentById(R.id.fragment_settings_surrogate);
        // A positive offset after the rebuild shows the list restored its scroll position.
        assertTrue("still scrolled down", settings.getListView().computeVerticalScrollOffset() > 0);
        tap(settings, R.string.prefkey_terms_of_service);
        assertTrue(String.valueOf(top()), top() instanceof TosFragment);
    }
}
