/*
 * Drives a user into chat rooms through the real fragments and checks entry, the password and
 * captcha gates, sending, receiving and private-message tabs against a second participant. Each
 * test starts from meetInRoom or enterGated. In meetInRoom the second ChatRoom joins before this
 * user signs in, so both user lists must reach two entries before any step goes on. Checks read
 * both sides: the screen through shown() and the views of room(), and the stored messages through
 * texts() on either ChatRoom. Dialogs are found as ShadowAlertDialog's latest one, so each check
 * depends on which dialog opened last.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.bll.Dialog;
import com.obririo.tinychat.bll.User;
import com.obririo.tinychat.dal.ChatlogItemEntity;
import com.obririo.tinychat.dal.DatabaseManager;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.site.SiteStandin;
import com.obririo.tinychat.standin.Engine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import air.com.tinychat.mobile.R;

/** Inside a room: J24–J27, through ChatRoomFragment, ChatRoom and the engine stand-in, with a second participant. */
public class ChatRoomTest extends RoomSteps {

    /** The device can play the app's two notification sounds (Robolectric's MediaPlayer plays only what it is told about). */
    @Before
    public void soundsPlayable() {
        // Each sound is registered under an android.resource URI built from the application's
        // package name and the numeric raw resource id, with an empty MediaInfo, before every
        // test.
        for (int raw : new int[]{R.raw.message, R.raw.gift})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw), new ShadowMediaPlayer.MediaInfo());
    }

    // ------------------------------------------------------------------ steps in a room

    ChatRoomFragment room() { return (ChatRoomFragment) top(); }

    /** Launches; another participant (a guest ChatRoom of the same App) is already in the room; signs in or goes on as guest; enters it by name. */
    ChatRoom meetInRoom(String name, boolean signedIn) {
        launch(null);
        // The other participant joins before this user has signed in or entered, so the room
        // already has one member when this user arrives; its ChatRoom is returned for the test to
        // send from and read.
        ChatRoom other = joinRoom(name);
        if (signedIn) {
            register("alice");
            signInOnScreen("alice");
        } else {
            continueAsGuest();
        }
        enterRoomDialog(name);
        awaitEntered(name);
        // Both sides must list two users before the caller acts; until then a message or command
        // aimed at the peer could go out early, and peer() would throw.
        await("both in " + name, () -> other.userList.getUsers().size() == 2 && room().getChatRoom().userList.getUsers().size() == 2);
        return other;
    }

    /** Types into the room's input and sends it with the keyboard's send action. */
    void send(String text) {
        EditText input = room().requireView().findViewById(R.id.room_chat_input);
        input.setText(text);
        // The send action goes through the input's editor-action handling, the same path as the
        // keyboard; idle then lets posted work run, so the row or dialog it causes exists before
        // the caller checks.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
    }

    /** Texts of the message rows shown for the current dialog. */
    List<String> shown() {
        RecyclerView list = room().requireView().findViewById(R.id.room_chat_message_list);
        List<String> out = new ArrayList<>();
        // Only the child views the RecyclerView has laid out are read, so a row outside the
        // laid-out range would be missing from the result.
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.message_txt)).getText().toString());
        return out;
    }

    /**
     * Reads stored messages rather than views: dialogId "" is the public dialog in these tests,
     * and a participant's broadcastPath names the private dialog with them; works on either
     * participant's ChatRoom.
     */
    static List<String> texts(ChatRoom r, String dialogId) {
        List<String> out = new ArrayList<>();
        for (ChatlogItemEntity m : r.getMessageList(dialogId)) out.add(m.message_text);
        return out;
    }

    /** The other participant as this room lists them. */
    User peer() {
        // Returns the first user not marked isSelf; with exactly two in the room, as meetInRoom
        // ensures, that is the other participant.
        for (User u : room().getChatRoom().userList.getUsers()) if (!u.isSelf) return u;
        throw new AssertionError("nobody else in the room");
    }

    /** Opens the users drawer from the toolbar, taps the other participant's row and picks the command. */
    void userCommand(int titleId) {
        menu(R.id.menu_chatRoom_users);
        RecyclerView list = room().requireView().findViewById(R.id.room_users).findViewById(android.R.id.list);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.user_name);
            // Matches by nickname; if several rows matched, the last one would be used.
            if (name != null && peer().nickname.contentEquals(name.getText())) row = list.getChildAt(i);
        }
        assertNotNull("no row for " + peer().nickname, row);
        row.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem pick = null;
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (str(titleId).contentEquals(popup.getMenu().getItem(i).getTitle())) pick = popup.getMenu().getItem(i);
        assertNotNull("no command " + str(titleId), pick);
        // The popup's item-click listener is called directly with the matched item, running the
        // same handler a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(pick);
        idle();
    }

    /** The latest dialog, which must be showing. */
    static AlertDialog dialog() {
        // Returns the latest AlertDialog of the whole run, so it must be called after the dialog
        // of interest opened and before any other does.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    /** Enters a gated room by name and waits for its first answer (a dialog). */
    void enterGated(String name) {
        launchSignedIn("alice");
        enterRoomDialog(name);
        // The room-name dialog is also an AlertDialog and can still be the latest right after
        // confirming, so the condition waits for a showing dialog that lacks the room-name field,
        // which is the gate's own.
        await("gate of " + name, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.enterRoomD_room_name) == null);
    }

    /** Taps the captcha page's button: the page calls the app's JS interface with its data-sitekey. */
    static void solveCaptcha(AlertDialog d) throws Exception {
        // The WebView is found by walking every view of the dialog's window; the first one met is
        // taken.
        WebView page = (WebView) descendants(d.getWindow().getDecorView()).stream().filter(v -> v instanceof WebView).findFirst().orElse(null);
        ShadowWebView web = shadowOf(page);
        String html = web.getLastLoadDataWithBaseURL().data;
        // (?s) lets . match across newlines, so the attribute is found anywhere in the loaded HTML
        // and only its quoted value remains.
        String key = html.replaceAll("(?s).*data-sitekey=\"([^\"]*)\".*", "$1");
        // An empty key or a literal {sitekey} would mean the page template was not filled with a
        // key.
        assertFalse(key.isEmpty() || key.contains("{sitekey}"));
        Object js = web.getJavascriptInterface("jsAndroidInterface");
        Method m = js.getClass().getMethod("onCaptchResponceToken", String.class);
        // getMethod finds the public method by name; setAccessible lets the reflective call
        // through even if the interface object's class itself isn't public.
        m.setAccessible(true);
        m.invoke(js, key);
        idle();
    }

    // ------------------------------------------------------------------ jobs

    /** J24: entering a room: connected, titled, its own background in place of the tile, the other participant sees us, the room goes into "recent". */
    @Test
    public void enterRoom() {
        SiteStandin.start();
        meetInRoom("terrace", true);
        ChatRoomFragment f = room();
        // The toolbar title must equal what ChatRoom.getRoomnameTitle makes of the name, not the
        // raw name.
        assertEquals(ChatRoom.getRoomnameTitle("terrace"),
                ((TextView) f.getToolbar().findViewById(R.id.toolbar_title)).getText().toString());
        // Broadcast button visible and lurker notice gone: a signed-in entry with no gate makes a
        // full participant.
        assertEquals(View.VISIBLE, f.requireView().findViewById(R.id.broadcast_btn).getVisibility());
        assertEquals(View.GONE, f.requireView().findViewById(R.id.chat_room_lurker_notification).getVisibility());
        assertEquals("alice", f.getChatRoom().getCurrentUser().username);
        // Entry writes the room into the stored room history, the same list deleteRoomFromRecent
        // in DirectoryTest removes it from.
        assertTrue(DatabaseManager.getRoomHistoryNames().contains("terrace"));
        ImageView background = f.requireView().findViewById(R.id.chatroomF_background_image);
        // The cast expects a BitmapDrawable in the image view; the condition holds once the bitmap
        // shown is 1 pixel wide.
        await("room background", () -> ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth() == 1);
    }

    /** J24, password gate: the room asks for its password and enters with the right one. */
    @Test
    public void passwordRoomEntersWithPassword() {
        enterGated("vault");
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.room_pass)).setText("s3cret");
        // The positive button submits the typed password; awaitEntered then checks the room is
        // entered under the name vault.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        awaitEntered("vault");
    }

    /** J24, captcha gate: the in-app captcha page hands back the engine's token and the room lets us in to chat. */
    @Test
    public void captchaRoomEntersOnceSolved() throws Exception {
        enterGated("humans");
        AlertDialog d = dialog();
        // Before the captcha is solved the room is not entered, so the gate really holds the user
        // back.
        assertFalse(room().getChatRoom().isEntered());
        solveCaptcha(d);
        awaitEntered("humans");
        // The captcha dialog has closed by itself, and the user is in as a full participant, not a
        // lurker.
        assertFalse(d.isShowing());
        assertFalse(room().getChatRoom().IsLurker());
    }

    /** J25: a sent line reaches the other participant and comes back into our own chat; the input clears. */
    @Test
    public void sendChatMessage() {
        ChatRoom bob = meetInRoom("lounge", true);
        send("hello there");
        // Delivery is checked in bob's stored public dialog first, then the echo among this user's
        // shown rows.
        await("bob got it", () -> texts(bob, "").contains("hello there"));
        await("own echo shown", () -> shown().contains("hello there"));
        // The input is emptied after a send that went through; in lurkerCannotPost it keeps its
        // text.
        assertEquals("", ((EditText) room().requireView().findViewById(R.id.room_chat_input)).getText().toString());
    }

    /** J26: lines, private messages and gift notices from others arrive; PMs are dropped when turned off, ignored users always. */
    @Test
    public void receiveMessagesPrivateMessagesAndGifts() {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Every MediaPlayer created from here on is collected through the create listener, so the
        // end of the test can check each one's final state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        ChatRoom bob = meetInRoom("lounge", true);
        ChatRoom mine = room().getChatRoom();
        // bob posts to the public dialog, which must show as a row on this user's screen.
        bob.SendMessage("hi all", bob.getDialog(""));
        await("line shown", () -> shown().contains("hi all"));

        // From bob's side the one user not marked isSelf is this user, and that user's
        // broadcastPath names the private dialog.
        User me = bob.userList.getUsers().stream().filter(u -> !u.isSelf).findFirst().get();
        bob.SendMessage("psst", bob.startDialog(me.broadcastPath, me));
        // bob's PM opens a second dialog on this side, after the public one at index 0.
        await("PM tab", () -> mine.getDialogList().size() == 2);
        Dialog pm = mine.getDialogList().get(1);
        assertEquals(peer().nickname, pm.user.nickname);
        // The PM tab counts one unread message, since this user has not opened it.
        assertEquals(1, pm.unreadCount);
        assertEquals(View.VISIBLE, room().requireView().findViewById(R.id.room_chat_dialog_list).getVisibility());

        // 50 coins are granted to alice before the gift is sent.
        Engine.grantCoins("alice", 50);
        boolean[] sent = {false};
        // The callback sets sent[0] only for a non-null result whose failed flag is false, so a
        // failed send leaves it false.
        App.getInstance().SendGift("alice", 1, "for you", false, r -> sent[0] = r != null && !r.failed);
        await("gift sent", () -> sent[0]);
        // The gift notice lands in the public chat and carries both the gift name Rose and the
        // message.
        await("gift notice shown", () -> shown().stream().anyMatch(t -> t.contains("Rose") && t.contains("for you")));

        // commit writes synchronously, so the setting is in place before bob's next PM arrives.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(str(R.string.pref_personal_pms_receive_key), false).commit();
        bob.SendMessage("psst again", bob.getDialog(me.broadcastPath));
        // Waiting for bob's own copy shows the PM went out; only then does the unchanged list on
        // this side prove it was dropped rather than late.
        await("bob's copy of the PM", () -> texts(bob, me.broadcastPath).contains("psst again"));
        assertEquals(List.of("psst"), texts(mine, pm.dialogId));

        mine.userList.addKnownUser(peer());      // what the drawer's "ignore" does
        bob.SendMessage("still there?", bob.getDialog(""));
        // Same pattern: bob's echo proves the line went out, and it must be absent from this
        // user's public dialog.
        await("bob's own echo", () -> texts(bob, "").contains("still there?"));
        assertFalse(texts(mine, "").contains("still there?"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the PM and gift sounds have played out and let go of their players
        assertFalse(sounds.isEmpty());
        // MediaPlayer reaches END only after release(), so every player made during the test has
        // been released.
        for (ShadowMediaPlayer s : sounds) assertEquals(ShadowMediaPlayer.State.END, s.getState());
    }

    /** J27: a private-message tab opens from the users drawer and closes with a long press on the tab. */
    @Test
    public void privateMessageTabOpensAndCloses() {
        meetInRoom("lounge", true);
        ChatRoom mine = room().getChatRoom();
        // The dialog list is checked right after the command, with only the looper idled, so the
        // tab opens without waiting on the engine.
        userCommand(R.string.chat_room_userlist_cmd_pm);
        assertEquals(2, mine.getDialogList().size());
        Dialog pm = mine.getDialogList().get(1);
        // A private dialog's id is the peer's broadcastPath, the same key texts() uses.
        assertEquals(peer().broadcastPath, pm.dialogId);

        RecyclerView tabs = room().requireView().findViewById(R.id.room_chat_dialog_list);
        // The tab strip may lay out its rows after the dialog list changes, so the test waits for
        // two child views.
        await("two tabs", () -> tabs.getChildCount() == 2);
        assertEquals(peer().nickname, ((TextView) tabs.getChildAt(1).findViewById(R.id.chatlog_dialog_tag)).getText().toString());
        // performLongClick returns true only if a long-click listener handled it, so this also
        // proves one is attached.
        assertTrue(tabs.getChildAt(1).performLongClick());
        idle();
        assertEquals(1, mine.getDialogList().size());
        assertEquals(str(R.string.toasts_privatemsg_closed), toast());
    }

    // ------------------------------------------------------------------ rules and error paths

    /** A wrong room password is refused: a toast, and back to the directory. */
    @Test
    public void wrongRoomPasswordExits() {
        enterGated("vault");
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.room_pass)).setText("guess");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A wrong password leaves the room entirely, back on the directory, and shows the
        // password-failed toast.
        await("back in the directory", () -> top() instanceof ChatCategoriesFragment);
        assertEquals(str(R.string.toasts_connection_pass_failed), toast());
    }

    /** Skipping the captcha ("just watch") enters read-only: the notice shows, and sending asks to solve it instead. */
    @Test
    public void lurkerCannotPost() {
        enterGated("humans");
        // The captcha gate's negative button enters without solving it, as a lurker.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        awaitEntered("humans");
        assertTrue(room().getChatRoom().IsLurker());
        assertEquals(View.VISIBLE, room().requireView().findViewById(R.id.chat_room_lurker_notification).getVisibility());

        send("can I talk?");
        // Sending as a lurker posts nothing and opens a dialog whose positive button is the lurker
        // conversion.
        AlertDialog convert = dialog();
        assertEquals(str(R.string.dialog_lurker_positive), convert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The text stays in the input and never reaches the public dialog.
        assertEquals("can I talk?", ((EditText) room().requireView().findViewById(R.id.room_chat_input)).getText().toString());
        assertFalse(texts(room().getChatRoom(), "").contains("can I talk?"));
    }

    /** Starting a private message needs an account: a guest gets a toast and no tab. */
    @Test
    public void guestCannotStartPrivateMessage() {
        // false: continues as a guest instead of signing in.
        meetInRoom("lounge", false);
        userCommand(R.string.chat_room_userlist_cmd_pm);
        assertEquals(str(R.string.toasts_privatemsg_notloggedin), toast());
        // Only the public dialog remains, with no PM tab added.
        assertEquals(1, room().getChatRoom().getDialogList().size());
    }
}
