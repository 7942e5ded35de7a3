/*
 * Checks the room directory: its tabs and room lists, deleting from the recent tab, entering by
 * name, and the guest-only rules for sign-in, promotion and profile. RoomSteps, shared with
 * ChatRoomTest, holds the user steps: launching signed in or as a guest, finding the current tab's
 * RoomListFragment and a room's row in it, and filling the "+" dialog. Rows are found among
 * laid-out child views and come back as null when absent, so tests wait on row(...) being non-null
 * or null for a list to change. Every room entry ends with awaitEntered, which needs both the room
 * screen on top and a finished entry under the expected name.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.dal.DatabaseManager;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.fragments.PromoteFragment;
import com.obririo.tinychat.fragments.RoomListFragment;
import com.obririo.tinychat.fragments.SettingsFragment;
import com.obririo.tinychat.ui.fragment.profile.SelfProfileFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import air.com.tinychat.mobile.R;

/** Steps through the app shared by DirectoryTest and ChatRoomTest. */
abstract class RoomSteps extends AppTest {
    // ------------------------------------------------------------------ steps a user takes

    /** Launches, makes the account, and signs in on the sign-in screen with name and password, reaching the directory. */
    void launchSignedIn(String name) {
        launch(null);
        // The account is registered first, so it exists before its name and password are typed
        // into the form.
        register(name);
        signInOnScreen(name);
    }

    /** From the sign-in menu: the sign-in screen, name and password, on to the directory. */
    void signInOnScreen(String name) {
        // Every name signs in with the same fixed password, and the directory must then be on top.
        signInWithForm(name, "secret1");
        await("directory", () -> top() instanceof ChatCategoriesFragment);
    }

    /** Launches signed out and continues as a guest through the terms screen to the directory. */
    void launchAsGuest() {
        launch(null);
        continueAsGuest();
    }

    ViewPager pager() { return top().requireView().findViewById(R.id.chatCategoriesF_viewpager); }

    /** The room list shown on the current tab. */
    RoomListFragment page() {
        ViewPager pager = pager();
        // Among the directory's child fragments, the current page is the one whose view sits
        // directly in the pager and whose menu is visible; this skips other pages the pager keeps
        // alive.
        for (Fragment f : top().getChildFragmentManager().getFragments())
            if (f.getView() != null && f.getView().getParent() == pager && f.isMenuVisible()) return (RoomListFragment) f;
        // Fails with the pager's current index when no such page is found.
        throw new AssertionError("no room list on tab " + pager.getCurrentItem());
    }

    /** The row of the current tab's list that shows the room. */
    View row(String room) {
        RecyclerView list = page().requireView().findViewById(R.id.roomListF_room_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.room_label);
            // The label must equal the room name exactly; the first match is returned.
            if (label != null && room.contentEquals(label.getText())) return list.getChildAt(i);
        }
        // null, not a failure, so callers can wait for a row to appear or disappear.
        return null;
    }

    /** The "+" dialog, filled with the name and confirmed; returns the dialog. */
    AlertDialog enterRoomDialog(String name) {
        click(R.id.chatCategoriesF_add);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.enterRoomD_room_name)).setText(name);
        // The positive button is pressed even for an invalid name; the returned dialog lets the
        // caller see whether it closed.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    void awaitEntered(String room) {
        // Both must hold at once: the room screen on top and its ChatRoom entered; the room name
        // is compared once that is true.
        await("room " + room, () -> top() instanceof ChatRoomFragment && ((ChatRoomFragment) top()).getChatRoom().isEntered());
        assertEquals(room, ((ChatRoomFragment) top()).getChatRoom().getRoomName());
    }
}

/** The room directory: J18–J23, from launch through ChatCategoriesFragment and its room lists. */
public class DirectoryTest extends RoomSteps {

    // ------------------------------------------------------------------ jobs

    /** J18: tabs come from the engine's room types; a tab lists the rooms; a tap opens the room. */
    @Test
    public void browseRoomsByCategoryAndOpenOne() {
        launch(null);
        // bob joins lounge before alice signs in, so lounge has a viewer and is listed under
        // popular.
        ChatRoom bob = joinRoom("lounge");
        register("alice");
        signInOnScreen("alice");
        TabLayout tabs = top().requireView().findViewById(R.id.chatCategoriesF_sliding_tabs);
        // Three tabs; only the first and last titles are checked, popular at 0 and recent at 2.
        assertEquals(3, tabs.getTabCount());
        assertEquals(str(R.string.chat_room_type_popular), tabs.getTabAt(0).getText().toString());
        assertEquals(str(R.string.chat_room_type_recent), tabs.getTabAt(2).getText().toString());

        await("lounge listed under popular", () -> row("lounge") != null);
        // The viewer count reads "1", for bob, the only one in the room so far.
        assertEquals("1", ((TextView) row("lounge").findViewById(R.id.room_viewers)).getText().toString());
        row("lounge").performClick();
        idle();
        awaitEntered("lounge");
        // Tapping the row enters the room, and bob's list then holds both users.
        await("both in the room", () -> bob.userList.getUsers().size() == 2);
    }

    /** J19: a room entered shows under "recent"; long-press selects it, the action mode's delete removes it. */
    @Test
    public void deleteRoomFromRecent() {
        launchSignedIn("alice");
        enterRoomDialog("lounge");
        awaitEntered("lounge");
        // Back leaves the room for the directory, whose recent tab now holds lounge.
        activity.onBackPressed();
        idle();
        await("directory", () -> top() instanceof ChatCategoriesFragment);

        // Index 2 is the recent tab, as the tab titles checked in the browse test show.
        pager().setCurrentItem(2);
        idle();
        await("lounge under recent", () -> row("lounge") != null);
        // The long press must be handled, which starts the list's action mode.
        assertTrue(row("lounge").performLongClick());
        idle();
        // The action mode's delete item is looked up in the activity's views, not in the list
        // page.
        View delete = activity.findViewById(R.id.menu_chatlist_edit_delete);
        assertNotNull("no delete action", delete);
        assertTrue(delete.performClick());
        idle();
        await("lounge gone from recent", () -> row("lounge") == null);
        // The deletion reaches the stored room history, not only the shown list.
        assertFalse(DatabaseManager.getRoomHistoryNames().contains("lounge"));
    }

    /** J20: the "+" button asks for a room name and enters that room. */
    @Test
    public void enterRoomByName() {
        launchSignedIn("alice");
        AlertDialog d = enterRoomDialog("quiet_corner");
        // A valid name closes the dialog at once.
        assertFalse(d.isShowing());
        awaitEntered("quiet_corner");
    }

    /** J21: signed out, the directory offers "sign in to get more rooms", which starts over at the sign-in menu. */
    @Test
    public void signInToGetMoreRooms() {
        launchAsGuest();
        View button = top().requireView().findViewById(R.id.sign_in_get_more_rooms);
        assertEquals(View.VISIBLE, button.getVisibility());
        click(R.id.sign_in_get_more_rooms);
        // String.valueOf(top()) is the failure message, naming the screen actually on top.
        assertTrue(String.valueOf(top()), top() instanceof SignInMenuFragment);
    }

    /** J22: the promote banner refuses a guest with a toast, and opens the promotion screen once signed in. */
    @Test
    public void promoteBannerNeedsSignIn() {
        launchAsGuest();
        click(R.id.chatCategoriesF_promote);
        // A guest gets the not-signed-in toast and stays on the directory.
        assertEquals(str(R.string.not_signed_in), toast());
        assertTrue(top() instanceof ChatCategoriesFragment);

        // register alone, without going through the sign-in screen, is enough for the banner to
        // accept the user.
        register("alice");
        click(R.id.chatCategoriesF_promote);
        assertTrue(String.valueOf(top()), top() instanceof PromoteFragment);
    }

    /** J23: the toolbar menu opens the own profile and the settings. */
    @Test
    public void toolbarMenuOpensProfileAndSettings() {
        launchSignedIn("alice");
        menu(R.id.menu_chatCategories_profile);
        assertTrue(String.valueOf(top()), top() instanceof SelfProfileFragment);
        // Back returns from the profile, so the directory's menu is there again for settings.
        activity.onBackPressed();
        idle();
        menu(R.id.menu_chatCategories_settings);
        assertTrue(String.valueOf(top()), top() instanceof SettingsFragment.SettingsFragmentWrapper);
    }

    // ------------------------------------------------------------------ rules and error paths

    /** Profile needs an account: a guest is offered sign-in, and accepting opens the sign-in menu. */
    @Test
    public void profileMenuAsksGuestToSignIn() {
        launchAsGuest();
        menu(R.id.menu_chatCategories_profile);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // Accepting the sign-in offer through its positive button leads to the sign-in menu.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(String.valueOf(top()), top() instanceof SignInMenuFragment);
    }

    /** The "+" dialog refuses empty and invalid room names and stays open. */
    @Test
    public void invalidRoomNameRefused() {
        launchSignedIn("alice");
        // Both the empty name and one with a space and punctuation must be refused.
        for (String bad : new String[]{"", "no spaces!"}) {
            AlertDialog d = enterRoomDialog(bad);
            assertTrue(bad, d.isShowing());
            // The refusal shows as an error set on the name field.
            assertNotNull(bad, ((EditText) d.findViewById(R.id.enterRoomD_room_name)).getError());
            // The refused dialog stays open, so it is dismissed by hand before the next name opens
            // a new one.
            d.dismiss();
            idle();
            assertTrue(top() instanceof ChatCategoriesFragment);
        }
    }
}
