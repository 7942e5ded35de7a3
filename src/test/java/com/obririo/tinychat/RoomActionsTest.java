/*
 * Drives the room screen end to end. The directory's dialog enters a room, other participants join
 * as ChatRoom objects made through App, and Engine and Rooms grant subscriptions, record reports
 * and expose each session's media state. click and menu override AppTest's so that each step runs
 * settle, which moves the main looper's clock 100 ms between idles so delayed posts and dialog
 * listeners run. Reflection reads private fields where the screens offer no accessor. The order is
 * usually: others join, then the user signs up or continues as guest, then enters; this decides
 * room ownership and guest names.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obririo.tinychat.adapters.VideoViewAdapter;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.bll.User;
import com.obririo.tinychat.bll.VideoViewManager;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.fragments.BaseFragment;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.fragments.SettingsFragment;
import com.obririo.tinychat.os.DelayUIProgresser;
import com.obririo.tinychat.os.FutureTask;
import com.obririo.tinychat.standin.Engine;
import com.obririo.tinychat.standin.Rooms;
import com.obririo.tinychat.ui.Dialogs;
import com.obririo.tinychat.ui.VideoLayoutManager;
import com.obririo.tinychat.ui.VideoView;
import com.obririo.tinychat.ui.YoutubePlaceholderView;
import com.obririo.tinychat.ui.customview.profile.ProfileCustomView;
import com.obririo.tinychat.ui.customview.profile.ProfileGuestCustomView;
import com.obririo.tinychat.ui.fragment.gift.GiftStoreFragment;
import com.obririo.tinychat.ui.fragment.profile.SelfProfileFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionsFragment;

import dagger.Lazy;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import air.com.tinychat.mobile.R;

/** In a room: broadcasting, push-to-talk, watching, YouTube, the user list, the toolbar menu, nick prompts, guest time-out, subscription prompt, leaving (J28–J37). */
public class RoomActionsTest extends AppTest {

    // ------------------------------------------------------------------ steps a user takes

    /** Runs the main looper with the clock moving (frames, dialogs' show listeners, delayed posts). */
    static void settle() {
        idle();
        // idleFor runs whatever falls due in the next 100 ms of clock. The idle before it runs
        // what is already due, and the idle after it runs what those posts queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idle();
    }

    /** Like await, with the clock moving; fails after twenty seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Passing settle as the step between polls lets every poll move the clock, so conditions
        // waiting on delayed posts can become true.
        await(what, condition, RoomActionsTest::settle);
    }

    /** Here a tap lets the clock move (settle), where AppTest's only idles. */
    @Override
    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    /** Here a toolbar tap lets the clock move (settle), where AppTest's only idles. */
    @Override
    protected void menu(int id) {
        // performIdentifierAction gives false when the toolbar menu has no item with that id, so a
        // missing item fails here. The top fragment must be a BaseFragment with a toolbar.
        assertTrue(((BaseFragment) top()).getToolbar().getMenu().performIdentifierAction(id, 0));
        settle();
    }

    /** From the sign-in menu: "Sign up", the form filled and sent. */
    void submitSignUp(String name) {
        // Every account in these tests signs up with the same password, and its e-mail is made
        // from its name.
        click(R.id.sign_up_button);
        type(R.id.signinf_name, name);
        type(R.id.text_email, name + "@example.org");
        type(R.id.text_pass, "secret1");
        type(R.id.birthday_date, "1.2.1990");
        click(R.id.sign_in_button);
    }

    /** Signs up from the sign-in menu; ends in the directory, signed in. */
    void signUp(String name) {
        submitSignUp(name);
        // Waiting for the directory covers the sign-up round trip; after it the user is signed in.
        waitFor("directory", () -> top() instanceof ChatCategoriesFragment);
    }

    /** From the sign-in menu: continue as guest, accept the terms; ends in the directory. */
    void asGuest() {
        click(R.id.sign_in_as_guest_button);
        // The terms screen follows the guest choice, and it must be accepted before the directory
        // appears.
        click(R.id.tos_action);
        waitFor("directory", () -> top() instanceof ChatCategoriesFragment);
    }

    /** The directory's "+" button, the room name, Enter: the room screen, once the room is entered. */
    ChatRoomFragment enterRoom(String room) {
        click(R.id.chatCategoriesF_add);
        // The "+" button opens the room-name dialog, which is the newest dialog created at this
        // point.
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.enterRoomD_room_name)).setText(room);
        // The button is clicked without settle, because the two waits below move the clock
        // themselves.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("room screen", () -> top() instanceof ChatRoomFragment);
        ChatRoomFragment f = (ChatRoomFragment) top();
        // The fragment is on top before its ChatRoom exists, so getChatRoom is checked for null
        // before isEntered.
        waitFor("entered " + room, () -> f.getChatRoom() != null && f.getChatRoom().isEntered());
        return f;
    }

    /** Another participant: a ChatRoom made through App as the room screen makes it (its videos get a context as the screen's broadcast view gives them), connected and awake. */
    ChatRoom joinAsOther(String room) {
        RoomEntity e = new RoomEntity();
        e.room = room;
        e.type = -1;
        ChatRoom other = App.getInstance().GetChatroom(e);
        // Setting the activity as the video manager's context lets this participant's video views
        // be made. onResume then wakes the room before it connects.
        other.getVideoViewManager().setContext(activity);
        other.onResume();
        boolean[] in = {false};
        // The callback marks entry only for a non-null result with entered set, which the wait
        // polls.
        other.Connect("", false, "", "", r -> in[0] = r != null && r.entered);
        waitFor("other participant in " + room, () -> in[0]);
        return other;
    }

    /** An account that is in the room before the user arrives: registered, joined, and signed out again. */
    ChatRoom joinAsAccount(String name, String room) {
        // The account has to be registered and signed in while it joins so that the ChatRoom is
        // made with it. Logout afterwards frees App's session for the user who signs up next, and
        // the joined ChatRoom stays in the room.
        register(name);
        ChatRoom other = joinAsOther(room);
        App.getInstance().Logout();
        settle();
        return other;
    }

    static void grantCameraAndMicrophone() {
        // Granting on the application's shadow makes later permission checks pass, so starting a
        // broadcast skips the system request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** The broadcast button: a tap opens its fan, a second tap starts (or stops) broadcasting. */
    void tapBroadcast() {
        // The first tap only opens the fan. Tests that need a fan button tap once and then tap
        // that button.
        click(R.id.broadcast_fab_start);
        click(R.id.broadcast_fab_start);
    }

    static ChatRoom room(ChatRoomFragment f) { return f.getChatRoom(); }

    static User userNamed(ChatRoom room, String nick) {
        // The lookup is by nickname. A missing user fails with its name instead of a later
        // NullPointerException.
        User u = room.userList.findByNickname(nick);
        assertNotNull("no " + nick + " in the list", u);
        return u;
    }

    static long handle(ChatRoom room) {
        try {
            // The native session handle is a private long on ChatRoom; Rooms.media looks up media
            // state by it.
            Field f = ChatRoom.class.getDeclaredField("nativeChatRoomInstance");
            f.setAccessible(true);
            return f.getLong(room);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion failures, so a renamed field fails the test
            // directly.
            throw new AssertionError(e);
        }
    }

    /**
     * Gives null once the session is disposed, which the leave test waits for.
     */
    static Rooms.Media media(ChatRoom room) { return Rooms.media(handle(room)); }

    static AlertDialog latestDialog() {
        // getLatestDialog gives the newest dialog created, whether or not it is showing; the cast
        // fails for a dialog that is not an AlertDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return (AlertDialog) d;
    }

    /** Waits for a dialog shown after the first {@code before} ones, and returns it. */
    static AlertDialog newDialog(int before) {
        // Counting shown dialogs separates a new dialog from earlier ones, even when an old one is
        // still showing.
        waitFor("a new dialog", () -> ShadowDialog.getShownDialogs().size() > before);
        return latestDialog();
    }

    static String dialogText(AlertDialog d) {
        // A dialog without a message has no message view, and that gives "" here.
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? "" : String.valueOf(message.getText());
    }

    /** The toolbar's "users" item: the drawer slides open (drawn frame by frame, as the screen would). */
    void openUserDrawer(ChatRoomFragment f) {
        menu(R.id.menu_chatRoom_users);
        View root = f.requireView();
        DrawerLayout drawer = root.findViewById(R.id.drawer_layout);
        // The drawer slides open as it is drawn, so each poll draws the whole root into an
        // offscreen bitmap of its size until the END drawer reports open. The root must already be
        // laid out, because a zero width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor("user drawer open", () -> {
            root.draw(canvas);
            return drawer.isDrawerOpen(GravityCompat.END);
        });
    }

    /** A tab of the user drawer (0 users, 1 banned): its list. */
    static RecyclerView userTab(ChatRoomFragment f, int tab) {
        // FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" + position, so
        // tab 0 and tab 1 are found by that tag. A missing page means the tab was never created.
        Fragment page = f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.chat_room_users_list_viewpager + ":" + tab);
        assertNotNull("no user tab " + tab, page);
        return page.requireView().findViewById(android.R.id.list);
    }

    /** Opens the user drawer and taps the user's row on the tab: the popup menu of commands. */
    PopupMenu userMenu(ChatRoomFragment f, int tab, String nick) {
        openUserDrawer(f);
        RecyclerView list = userTab(f, tab);
        // Only rows attached to the list are scanned, so the user has to be visible without
        // scrolling; the first row whose name matches is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.user_name);
            if (name != null && nick.contentEquals(name.getText())) {
                list.getChildAt(i).performClick();
                settle();
                // The row click shows a PopupMenu, which the shadow records as the latest one.
                return ShadowPopupMenu.getLatestPopupMenu();
            }
        }
        throw new AssertionError("no row for " + nick);
    }

    PopupMenu userMenu(ChatRoomFragment f, String nick) { return userMenu(f, 0, nick); }

    static List<String> titles(PopupMenu menu) {
        List<String> out = new ArrayList<>();
        // Titles are gathered in menu order, so a comparison with an exact list also checks the
        // order.
        for (int i = 0; i < menu.getMenu().size(); i++) out.add(String.valueOf(menu.getMenu().getItem(i).getTitle()));
        return out;
    }

    static void choose(PopupMenu menu, int titleId) {
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (str(titleId).contentEquals(item.getTitle())) {
                // The shadow's stored listener is called with the item directly, and the menu is
                // then dismissed before settle runs what the command posted.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                menu.dismiss();
                settle();
                return;
            }
        }
        // The failure message lists the titles that are there.
        throw new AssertionError("no command " + str(titleId) + " in " + titles(menu));
    }

    // ------------------------------------------------------------------ jobs

    /** J28: with camera and microphone granted, the broadcast button publishes: own tile, camera, microphone; the others see a broadcaster. */
    @Test
    public void broadcastOwnCameraAndMicrophone() {
        launch(null);
        // The other participant joins room alice before alice signs up, so it appears as guest_1
        // and sees alice's state from outside.
        ChatRoom guest = joinAsOther("alice");
        signUp("alice");
        ChatRoomFragment f = enterRoom("alice");
        grantCameraAndMicrophone();

        tapBroadcast();
        ChatRoom room = room(f);
        waitFor("own tile", () -> room.getVideoViewManager().findViewByUser(room.getCurrentUser()) != null);
        // A camera id of 0 or more, an open microphone and a capture sink together show that video
        // and audio are published.
        waitFor("camera and microphone published", () -> media(room).cameraId >= 0 && media(room).microphoneOn && media(room).capturedSink != null);
        assertTrue(room.IsBroadcasting());
        waitFor("the guest sees alice broadcasting", () -> userNamed(guest, "alice").isBroadcasting);

        // The current camera id is kept, so that the switch shows up as a change to another id of
        // 0 or more.
        int camera = media(room).cameraId;                    // the fan: switch camera, then camera off
        click(R.id.broadcast_fab_start);
        click(R.id.broadcast_fab_switch_cam);
        waitFor("other camera", () -> media(room).cameraId != camera && media(room).cameraId >= 0);
        click(R.id.broadcast_fab_cam);
        // Camera off shows as id -1, and the choice is saved: loadSettings then reports cameraOn
        // false.
        waitFor("camera off", () -> media(room).cameraId == -1);
        assertFalse(App.getInstance().getSettingsFeature().loadSettings().cameraOn);
        // A tap on the overlay closes the fan, so the next tapBroadcast opens it again before its
        // second tap.
        click(R.id.fragment_overlay);

        tapBroadcast();
        // The same two taps stop the broadcast: the guest sees alice stop, and her own tile is
        // removed.
        waitFor("stopped", () -> !userNamed(guest, "alice").isBroadcasting);
        assertNull(room.getVideoViewManager().findViewByUser(room.getCurrentUser()));
    }

    /** J29: in a push-to-talk room the microphone starts off and cannot be switched on; holding the talk button opens it, releasing closes it. */
    @Test
    public void pushToTalk() {
        launch(null);
        signUp("alice");
        // The checks below rely on room radio being a push-to-talk room.
        ChatRoomFragment f = enterRoom("radio");
        grantCameraAndMicrophone();
        tapBroadcast();
        ChatRoom room = room(f);
        waitFor("broadcasting", () -> media(room).capturedSink != null);
        // Both the room's flag and the engine's media state must show the microphone off after the
        // broadcast starts.
        assertFalse(room.IsMicrophoneOn());
        assertFalse(media(room).microphoneOn);

        click(R.id.broadcast_fab_start);                      // the fan: the microphone button refuses
        click(R.id.broadcast_fab_mic);
        assertEquals(str(R.string.toasts_broadcast_cant_enable_microphone_reason), toast());
        click(R.id.fragment_overlay);                         // a tap beside the fan closes it

        View talk = f.requireView().findViewById(R.id.room_chat_ptt_area);
        // The events are built by hand with one down time t, and the up event reuses t so that
        // down and up belong to one gesture.
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitFor("microphone open while held", () -> media(room).microphoneOn);
        talk.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor("microphone closed on release", () -> !media(room).microphoneOn);

        // The second press is left held. The pressed image must stay invisible, because 60 ms of
        // holding is under the hold time and the first tap's timer must not count toward it.
        tapTwiceQuickly(talk);                                // a tap's timer starts no hold for the next press
        assertEquals(View.INVISIBLE, f.requireView().findViewById(R.id.room_chat_ptt_img_pressed).getVisibility());
        // Releasing the held press ends that gesture before the orientation change.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));

        RuntimeEnvironment.setQualifiers("+land");            // landscape: the side talk button, the same rule
        // Switching the qualifiers to landscape and passing the new configuration makes the screen
        // use its side talk button, checked with the same quick taps.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        settle();
        tapTwiceQuickly(f.requireView().findViewById(R.id.room_ptt_area));
        assertEquals(View.INVISIBLE, f.requireView().findViewById(R.id.room_ptt_img_pressed).getVisibility());
    }

    /** A short tap, and 60 ms later a second press, held for 60 ms: less than a hold's 100 ms. */
    static void tapTwiceQuickly(View talk) {
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The first down and up share time t, a tap of no length, and the clock then moves 60 ms.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The second press is held 60 ms without release. A timer still running from the first
        // press would by then have run 120 ms, past the 100 ms hold, and would show the pressed
        // image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    /** J30: another's broadcast is played in a tile; a subscriber's tap moves it to the large slot. */
    @Test
    public void watchOtherBroadcasterAndEnlargeAsSubscriber() {
        launch(null);
        ChatRoom guest = joinAsOther("alice");
        signUp("alice");
        ChatRoomFragment f = enterRoom("alice");
        // The guest publishes with an empty password and ignores the result.
        guest.StartPublish("", r -> { });
        ChatRoom room = room(f);
        VideoViewManager videos = room.getVideoViewManager();
        User g = userNamed(room, "guest_1");
        waitFor("guest's tile", () -> videos.findViewByUser(g) != null);
        // playSinks is keyed by broadcast path, so the guest's path there means its stream is
        // being played.
        waitFor("guest's stream played", () -> media(room).playSinks.containsKey(g.broadcastPath));

        Engine.grantSubscription("alice", 10);
        // The subscription is granted by the Engine, and the wait confirms the room has learned of
        // it before the tap.
        waitFor("alice a subscriber", () -> room.getCurrentUser().isSubscriber());
        VideoView tile = videos.findViewByUser(g);
        tile.performClick();
        settle();
        assertSame(tile, videos.getSelectedView());
        // The tapped tile becomes the selected view and moves into the large slot, whose parent is
        // the YouTube placeholder.
        assertTrue(tile.getParent() instanceof YoutubePlaceholderView);
    }

    /** J30: a long press on a tile of the video strip drags it; over the next tile the two change places. */
    @Test
    public void dragTileToReorderStrip() throws Exception {
        launch(null);
        ChatRoom one = joinAsOther("alice"), two = joinAsOther("alice");
        signUp("alice");
        ChatRoomFragment f = enterRoom("alice");
        one.StartPublish("", r -> { });
        two.StartPublish("", r -> { });
        RecyclerView tiles = strip(f);
        VideoViewAdapter adapter = (VideoViewAdapter) tiles.getAdapter();
        waitFor("two tiles", () -> tiles.getChildCount() == 2);
        VideoView first = adapter.getVideos().get(0);

        // The long press starts a drag. The view root keeps the drag's local state in a private
        // field, read here so that the built events carry the same state the adapter expects.
        assertTrue(tiles.getChildAt(0).performLongClick());
        Field local = tiles.getViewRootImpl().getClass().getDeclaredField("mLocalDragState");
        local.setAccessible(true);
        Object dragged = local.get(tiles.getViewRootImpl());
        View target = tiles.getChildAt(1);
        // The four events, all at the centre of the second tile, go to the adapter's drag listener
        // in the order a drag sends them, and each must be handled.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            assertTrue(adapter.onDrag(tiles, DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged)
                    .setX(target.getLeft() + target.getWidth() / 2f).setY(target.getTop() + target.getHeight() / 2f).build()));
        settle();
        // After the drop the first video sits at index 1: the two tiles changed places.
        assertSame(first, adapter.getVideos().get(1));
    }

    /** J30: the strip of tiles under a shared video, scrolled to a later tile, stays there when it is laid out again. */
    @Test
    public void scrolledStripKeepsItsPlace() {
        launch(null);
        // Five participants publish before the user enters, so five tiles exist on entry.
        for (int i = 0; i < 5; i++) joinAsOther("alice").StartPublish("", r -> { });
        signUp("alice");
        ChatRoomFragment f = enterRoom("alice");
        waitFor("five tiles", () -> strip(f) != null && strip(f).getAdapter().getItemCount() == 5);
        // A shared video puts the player on top, and the swipe then turns the tile panel into a
        // horizontal strip.
        room(f).onYoutube(0, "dQw4w9WgXcQ", 0);              // the player on top, and the panel swiped up to a strip
        settle();
        swipeUp(f.requireView().findViewById(R.id.room_video_list));
        RecyclerView strip = strip(f);
        // Scrolling one strip width brings a later tile under the point (1, 1); its adapter
        // position is the first visible tile.
        strip.scrollBy(strip.getWidth(), 0);
        settle();
        int first = strip.getChildAdapterPosition(strip.findChildViewUnder(1, 1));
        assertTrue("scrolled: " + first, first > 0);
        // A new layout pass must keep that same tile first.
        strip.requestLayout();
        settle();
        assertEquals(first, strip.getChildAdapterPosition(strip.findChildViewUnder(1, 1)));
    }

    /** The user's swipe up across the video panel, from a tile at its foot. */
    static void swipeUp(View panel) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts 5 px above the panel's foot at x 160. It moves up in 20 px steps 20
        // ms apart, which is 15 moves to 300 px, and lifts at 320 ms.
        int y = panel.getHeight() - 5;
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, y, 0));
        for (int d = 20; d <= 300; d += 20) panel.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, 160, y - d, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_UP, 160, y - 300, 0));
        settle();
    }

    static RecyclerView strip(ChatRoomFragment f) {
        // The strip is the descendant RecyclerView whose layout manager is a VideoLayoutManager;
        // null means none is in the tree yet, which callers inside waits allow.
        for (View v : descendants(f.requireView()))
            if (v instanceof RecyclerView && ((RecyclerView) v).getLayoutManager() instanceof VideoLayoutManager) return (RecyclerView) v;
        return null;
    }

    /** J31: a shared YouTube video opens in the room's player; with "receive YouTube" off it is ignored. */
    @Test
    public void sharedYoutubePlayback() {
        launch(null);
        signUp("alice");
        ChatRoomFragment f = enterRoom("alice");
        ChatRoom room = room(f);

        room.onYoutube(0, "dQw4w9WgXcQ", 0);
        // getIsYoutubeEnabled turns true once the room has opened its player.
        waitFor("player", () -> room.getIsYoutubeEnabled());
        WebView player = null;
        // The last WebView in the walk of descendants is taken as the player.
        for (View v : descendants(f.requireView())) if (v instanceof WebView) player = (WebView) v;
        assertNotNull("no player", player);
        assertTrue(shadowOf(player).getLastLoadedUrl(), shadowOf(player).getLastLoadedUrl().startsWith("https://www.youtube.com/embed/dQw4w9WgXcQ?"));
        // 42000 is in milliseconds, while the URL's start parameter is in whole seconds.
        room.onYoutube(8, "dQw4w9WgXcQ", 42000);              // reloaded where the sharer is: 42 s in
        settle();
        assertTrue(shadowOf(player).getLastLoadedUrl(), shadowOf(player).getLastLoadedUrl().contains("&start=42"));

        // An empty video id closes the player.
        room.onYoutube(99, "", 0);
        waitFor("closed", () -> !room.getIsYoutubeEnabled());
        // The receive switch is written to the default shared preferences with commit, so it is
        // stored before the next share, which must then leave the player closed.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(str(R.string.pref_personal_youtube_receive_key), false).commit();
        room.onYoutube(0, "abc", 0);
        settle();
        assertFalse(room.getIsYoutubeEnabled());
    }

    /** J32: the drawer's user menu: PM, ignore/unignore, profile, report, and the moderator's close video and kick. */
    @Test
    public void userListActions() {
        launch(null);
        ChatRoom guest = joinAsOther("alice");
        signUp("alice");
        ChatRoomFragment f = enterRoom("alice");
        ChatRoom room = room(f);
        guest.StartPublish("", r -> { });
        // Close video needs the guest to be broadcasting, so the test waits for that first.
        waitFor("guest broadcasting", () -> userNamed(room, "guest_1").isBroadcasting);

        choose(userMenu(f, "guest_1"), R.string.chat_room_userlist_cmd_pm);
        // PM opens a private dialog that the room keys by the user's broadcast path.
        assertNotNull(room.getDialog(userNamed(room, "guest_1").broadcastPath));

        choose(userMenu(f, "guest_1"), R.string.chat_room_userlist_cmd_ignore);
        assertTrue(room.userList.isKnownUser(userNamed(room, "guest_1")));
        choose(userMenu(f, "guest_1"), R.string.chat_room_userlist_cmd_unignore);
        assertFalse(room.userList.isKnownUser(userNamed(room, "guest_1")));

        choose(userMenu(f, "guest_1"), R.string.chat_room_userlist_cmd_abuse);
        // The Engine records each report as text naming the reporter, the target and the room.
        waitFor("report", () -> Engine.abuseReports().contains("alice -> guest_1 in alice"));

        choose(userMenu(f, "guest_1"), R.string.chat_room_userlist_cmd_close_video);
        waitFor("video closed", () -> !guest.IsBroadcasting() && !userNamed(room, "guest_1").isBroadcasting);

        choose(userMenu(f, "guest_1"), R.string.chat_room_userlist_cmd_kick);
        // Kick removes the guest from alice's own list.
        waitFor("guest gone", () -> room.userList.findByNickname("guest_1") == null);
    }

    /** J32: a user command's task reports its end to the drawer (DelayUIProgresser) also when the task is abandoned. */
    @Test
    public void abandonedCommandTaskStillReports() {
        FutureTask.Source<Void> source = new FutureTask.Source<>();
        boolean[] reported = {false};
        // The end callback stores whether the future was abandoned. Abandoning the source before
        // settle must still lead to that callback.
        DelayUIProgresser.start(source.getFuture(), () -> { }, (task, shown) -> reported[0] = task.isAbandoned(), 200, 300, null);
        source.abandon();
        settle();
        assertTrue(reported[0]);
    }

    /** J33: the room's toolbar menu: gifts for the room, the gift store, profile, settings, share. */
    @Test
    public void roomToolbarMenu() {
        launch(null);
        signUp("alice");
        enterRoom("alice");

        menu(R.id.menu_chatRoom_share);
        // Share starts a chooser that wraps an ACTION_SEND intent, and its text mentions the room.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("alice"));

        ChatRoomFragment f = (ChatRoomFragment) top();
        menu(R.id.menu_chatRoom_gifts);
        waitFor("gift store", () -> top() instanceof GiftStoreFragment);
        // The gifts item opens the store addressed to alice, the room's name and owner, read
        // through the room screen's interactor.
        assertEquals("alice", giftRecipient(f));
    }

    /** J34: a nickname already taken in the room brings up the "nick in use" dialog; a new one is applied. */
    @Test
    public void nicknameInUsePrompt() {
        launch(null);
        ChatRoom guest = joinAsOther("alice");
        // The guest takes the nickname alice before the account alice enters.
        guest.ChangeNickname("alice");
        waitFor("guest renamed", () -> guest.getCurrentUser().nickname.equals("alice"));
        signUp("alice");
        int shown = ShadowDialog.getShownDialogs().size();
        ChatRoomFragment f = enterRoom("alice");

        // The count is taken before enterRoom, whose room-name dialog is the first new dialog; the
        // prompt comes after it, hence shown + 1.
        AlertDialog d = newDialog(shown + 1);                 // after the room-name dialog
        assertEquals(str(R.string.dialog_nickname_message_inuse), dialogText(d));
        ((EditText) d.findViewById(R.id.user_nick)).setText("alicia");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("nick applied", () -> room(f).getCurrentUser().nickname.equals("alicia"));
        // The toast is the validated message, a space, and the new nick.
        assertEquals(str(R.string.toasts_chatroom_nick_validated) + " alicia", toast());
    }

    /** J35: a guest's session times out: the go-to-login dialog leads to the sign-in menu. */
    @Test
    public void guestTimeoutLeadsToSignIn() {
        launch(null);
        asGuest();
        ChatRoomFragment f = enterRoom("lobby");

        int shown = ShadowDialog.getShownDialogs().size();
        // The timeout is raised directly on the room with false to bring up the go-to-login
        // dialog.
        room(f).onTimeoutForGuest(false);
        AlertDialog d = newDialog(shown);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("sign-in menu", () -> top() instanceof SignInMenuFragment);
    }

    /** J36 (raised by J30): a signed-in non-subscriber's tap on a tile asks for a subscription; Subscribe opens the plans. */
    @Test
    public void subscriptionPromptInRoom() {
        launch(null);
        ChatRoom guest = joinAsOther("alice");
        signUp("alice");
        ChatRoomFragment f = enterRoom("alice");
        guest.StartPublish("", r -> { });
        VideoViewManager videos = room(f).getVideoViewManager();
        waitFor("guest's tile", () -> videos.findViewByUser(userNamed(room(f), "guest_1")) != null);

        int shown = ShadowDialog.getShownDialogs().size();
        videos.findViewByUser(userNamed(room(f), "guest_1")).performClick();
        AlertDialog d = newDialog(shown);
        // The tap selects no tile while the prompt is shown.
        assertNull(videos.getSelectedView());
        // The message is the subscription-required text with the large-video feature name
        // formatted into it.
        assertEquals(String.format(str(R.string.dialog_subscription_subscription_required), str(R.string.dialog_subscription_feature_large_video)), dialogText(d));
        assertEquals(str(R.string.dialog_subscription_subscribe), String.valueOf(d.getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("subscription plans", () -> top() instanceof SubscriptionsFragment);
    }

    /** J37: back leaves the room (the engine's session ends, the others see the user go). */
    @Test
    public void leaveRoomWithBack() {
        launch(null);
        ChatRoom guest = joinAsOther("alice");
        signUp("alice");
        ChatRoomFragment f = enterRoom("alice");
        // The handle is read while the room screen still exists; Rooms.media on it turns null once
        // the session is disposed.
        long h = handle(room(f));
        waitFor("guest sees alice", () -> guest.userList.findByNickname("alice") != null);

        activity.router.goBack();
        waitFor("directory", () -> top() instanceof ChatCategoriesFragment);
        waitFor("session disposed", () -> Rooms.media(h) == null);
        // The guest's list losing alice shows the others saw her leave.
        waitFor("guest sees alice leave", () -> guest.userList.findByNickname("alice") == null);
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    /** J28 gates: a room's broadcast password is asked for (wrong one refused, right one publishes); a room that bans broadcasting refuses; refused permissions stop the start. */
    @Test
    public void broadcastPasswordBanAndPermissions() {
        launch(null);
        signUp("alice");
        ChatRoomFragment f = enterRoom("stage");
        tapBroadcast();                                       // no permissions yet: the system asks
        // Both permissions come back denied, which must leave the room without a broadcast and
        // show the permissions toast.
        activity.onRequestPermissionsResult(723984, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        settle();
        assertEquals(str(R.string.toasts_broadcast_permissions), toast());
        assertFalse(room(f).IsBroadcasting());

        grantCameraAndMicrophone();
        int shown = ShadowDialog.getShownDialogs().size();
        tapBroadcast();
        // Room stage asks for a broadcast password: a wrong one gives the failure toast and no
        // broadcast, and mic1 publishes.
        AlertDialog d = newDialog(shown);
        ((EditText) d.findViewById(R.id.room_pass)).setText("wrong");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("refused", () -> str(R.string.toasts_broadcast_pass_failed).equals(toast()));
        assertFalse(room(f).IsBroadcasting());

        shown = ShadowDialog.getShownDialogs().size();
        tapBroadcast();
        d = newDialog(shown);
        ((EditText) d.findViewById(R.id.room_pass)).setText("mic1");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("publishing with the password", () -> media(room(f)) != null && media(room(f)).capturedSink != null);

        activity.router.goBack();
        waitFor("directory", () -> top() instanceof ChatCategoriesFragment);
        // Room library refuses broadcasting with the banned toast, and no own tile is made.
        ChatRoomFragment library = enterRoom("library");
        tapBroadcast();
        waitFor("ban", () -> str(R.string.toasts_broadcast_banned).equals(toast()));
        assertFalse(room(library).IsBroadcasting());
        assertNull(room(library).getVideoViewManager().findViewByUser(room(library).getCurrentUser()));
    }

    /** J30/J36 gate for guests: the large-video prompt asks a guest to sign in, and Sign in leads to the sign-in menu. */
    @Test
    public void subscriptionPromptAsksGuestToSignIn() {
        launch(null);
        // The other participant joins lobby first, so it is the one named guest_1.
        ChatRoom other = joinAsOther("lobby");
        asGuest();
        ChatRoomFragment f = enterRoom("lobby");
        other.StartPublish("", r -> { });
        User o = userNamed(room(f), "guest_1");
        waitFor("tile", () -> room(f).getVideoViewManager().findViewByUser(o) != null);

        int shown = ShadowDialog.getShownDialogs().size();
        room(f).getVideoViewManager().findViewByUser(o).performClick();
        AlertDialog d = newDialog(shown);
        assertEquals(String.format(str(R.string.dialog_subscription_signin_required), str(R.string.dialog_subscription_feature_large_video)), dialogText(d));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("sign-in menu", () -> top() instanceof SignInMenuFragment);
    }

    /** J32 rights in a room reached by its site address (not webrtc): the owner may kick though there is no banned tab. */
    @Test
    public void ownerKicksWhereThereIsNoBannedTab() {
        launch(null);
        joinAsOther("alice");
        signUp("alice");
        // Launching with a link to the room's site address enters the room that way instead of
        // through the directory dialog.
        launch(link("http://localhost/alice"));
        // The top fragment is read again on every poll, because the launch builds a new room
        // screen.
        waitFor("room entered", () -> top() instanceof ChatRoomFragment && room((ChatRoomFragment) top()) != null && room((ChatRoomFragment) top()).isEntered());
        ChatRoomFragment f = (ChatRoomFragment) top();
        choose(userMenu(f, "guest_1"), R.string.chat_room_userlist_cmd_kick);
        waitFor("guest gone", () -> room(f).userList.findByNickname("guest_1") == null);
    }

    /** J28 rule: the broadcast password dialog reports once: the password, or a cancel for an empty one. */
    @Test
    public void broadcastPasswordDialogReportsOnce() {
        launch(null);
        List<String> reports = new ArrayList<>();
        Dialogs.StartBroadcastAskPasswordHandler handler = new Dialogs.StartBroadcastAskPasswordHandler() {
            @Override public void onCancel() { reports.add("cancel"); }
            @Override public void onPasswordEntered(String pass) { reports.add(pass); }
        };
        // Both typed values go through one handler. The list proves that each dialog reported
        // exactly once, in order: the password for mic1, a cancel for "".
        for (String typed : new String[]{"mic1", ""}) {
            new Dialogs(activity).showBroadcastPasswordDialog(handler);
            ((EditText) latestDialog().findViewById(R.id.room_pass)).setText(typed);
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
        assertEquals(List.of("mic1", "cancel"), reports);
    }

    /** J32 rights: in someone else's room a user gets no moderator commands and no banned tab; on oneself only "change nick" and "profile". */
    @Test
    public void moderatorCommandsOnlyForOwner() {
        launch(null);
        // Bob joins his own room and signs out, so he stays in it while alice signs up and enters
        // as a visitor.
        joinAsAccount("bob", "bob");
        signUp("alice");
        ChatRoomFragment f = enterRoom("bob");

        List<String> onBob = titles(userMenu(f, "bob"));
        assertTrue(onBob.toString(), onBob.contains(str(R.string.chat_room_userlist_cmd_pm)));
        for (int cmd : new int[]{R.string.chat_room_userlist_cmd_kick, R.string.chat_room_userlist_cmd_ban, R.string.chat_room_userlist_cmd_close_video})
            assertFalse(onBob.toString(), onBob.contains(str(cmd)));
        // The banned tab's page, position 1, must not exist at all in someone else's room.
        assertNull(f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.chat_room_users_list_viewpager + ":1"));

        List<String> onSelf = titles(userMenu(f, "alice"));
        // On herself alice gets exactly these two commands, in this order.
        assertEquals(List.of(str(R.string.chat_room_userlist_cmd_change_nick), str(R.string.chat_room_userlist_cmd_profile)), onSelf);
    }

    /** J32 ban/unban: the owner bans a guest (thrown out, listed on the banned tab, kept out), then forgives him (he may come back). */
    @Test
    public void banAndUnban() {
        launch(null);
        ChatRoom guest = joinAsOther("alice");
        signUp("alice");
        ChatRoomFragment f = enterRoom("alice");
        String[] quit = {null};
        // The guest's quit event stores its third argument, which must be the banned reason.
        guest.getQuitEvent().add((s, e, a) -> quit[0] = (String) a);

        choose(userMenu(f, "guest_1"), R.string.chat_room_userlist_cmd_ban);
        waitFor("guest banned", () -> ChatRoom.QUITREASON_BANNED.equals(quit[0]));
        waitFor("gone from the list", () -> room(f).userList.findByNickname("guest_1") == null);

        ((ViewPager) f.requireView().findViewById(R.id.chat_room_users_list_viewpager)).setCurrentItem(1);
        waitFor("banned tab lists him", () -> userTab(f, 1).getChildCount() == 1 && userTab(f, 1).getChildAt(0).findViewById(R.id.user_name) != null);
        choose(userMenu(f, 1, "guest_1"), R.string.chat_room_userlist_cmd_unban);
        // An empty list, or a first row without a name view, both count as nobody banned.
        waitFor("forgiven", () -> userTab(f, 1).getChildCount() == 0 || userTab(f, 1).getChildAt(0).findViewById(R.id.user_name) == null);

        boolean[] back = {false};
        // The same ChatRoom connecting again proves the unban let the guest back in.
        guest.Connect("", false, "", "", r -> back[0] = r != null && r.entered);
        waitFor("guest back in", () -> back[0]);
    }

    /** J32 gifts and profiles: a guest can't be sent a gift (toast) and gets the guest profile; a member's gift opens the store addressed to him, his profile the full one. */
    @Test
    public void giftAndProfileFromUserMenu() {
        launch(null);
        // Bob's account joins room alice and signs out; a guest then joins and is named guest_1.
        joinAsAccount("bob", "alice");
        joinAsOther("alice");
        signUp("alice");
        ChatRoomFragment f = enterRoom("alice");

        choose(userMenu(f, "guest_1"), R.string.chat_room_userlist_cmd_send_gift);
        // Sending to a guest gives the not-signed toast with the guest's name formatted in.
        assertEquals(String.format(str(R.string.toasts_send_gift_not_signed), "guest_1"), toast());

        choose(userMenu(f, "guest_1"), R.string.chat_room_userlist_cmd_profile);
        // The guest gets the guest profile view; each popup is dismissed so the next lookup finds
        // the new one.
        assertTrue(profilePopup(f).getContentView() instanceof ProfileGuestCustomView);
        profilePopup(f).dismiss();
        choose(userMenu(f, "bob"), R.string.chat_room_userlist_cmd_profile);
        assertTrue(profilePopup(f).getContentView() instanceof ProfileCustomView);
        profilePopup(f).dismiss();

        choose(userMenu(f, "bob"), R.string.chat_room_userlist_cmd_send_gift);
        waitFor("gift store", () -> top() instanceof GiftStoreFragment);
        assertEquals("bob", giftRecipient(f));
    }

    /** Whom the gift store was opened for (the room screen's gift-store interactor, which the store reads). */
    static String giftRecipient(ChatRoomFragment f) {
        try {
            Field field = ChatRoomFragment.class.getDeclaredField("giftStoreInteractor");
            field.setAccessible(true);
            // The field holds a dagger Lazy. get gives the interactor, whose message is the
            // recipient's name, or null when the store opened without one.
            return ((Lazy<GiftStoreInteractor>) field.get(f)).get().getMessage();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The profile popup the user drawer shows (RoomUsersView's current one). */
    static PopupWindow profilePopup(ChatRoomFragment f) {
        try {
            Object users = f.requireView().findViewById(R.id.room_users);
            // The drawer view keeps its current profile object in a private userProfile field, and
            // that object keeps its PopupWindow in window; both are read by reflection.
            Field profile = users.getClass().getDeclaredField("userProfile");
            profile.setAccessible(true);
            Object p = profile.get(users);
            assertNotNull("no profile popup", p);
            Field window = p.getClass().getDeclaredField("window");
            window.setAccessible(true);
            PopupWindow w = (PopupWindow) window.get(p);
            // Only a showing popup is returned, so a closed profile fails here.
            assertTrue(w.isShowing());
            return w;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** J33 profile gate: a guest's profile item asks to sign in; after signing up from there the room is rejoined signed in and the profile shows. */
    @Test
    public void toolbarProfileAsksGuestToSignInThenShowsIt() {
        launch(null);
        asGuest();
        ChatRoomFragment f = enterRoom("lobby");
        int shown = ShadowDialog.getShownDialogs().size();
        menu(R.id.menu_chatRoom_profile);
        AlertDialog d = newDialog(shown);
        // The guest's profile item brings up a dialog with the sign-in title; its positive button
        // leads to the sign-in menu.
        assertEquals(str(R.string.dialog_signin_title), String.valueOf(shadowOf(d).getTitle()));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("sign-in menu", () -> top() instanceof SignInMenuFragment);

        // Signing up from this menu goes on to the own profile, while the same fragment's room is
        // rejoined as alice.
        submitSignUp("alice");
        waitFor("own profile", () -> top() instanceof SelfProfileFragment);
        waitFor("room rejoined as alice", () -> room(f) != null && "alice".equals(room(f).getCurrentUser().username));
    }

    /** J33 signed in: profile, settings and the gift store (no recipient) open from the room's menu. */
    @Test
    public void toolbarProfileSettingsAndGiftStore() {
        launch(null);
        signUp("alice");
        ChatRoomFragment f = enterRoom("lobby");
        menu(R.id.menu_chatRoom_profile);
        waitFor("own profile", () -> top() instanceof SelfProfileFragment);
        activity.router.goBack();
        // Back from each screen must return to the same fragment instance, not a rebuilt one.
        waitFor("room", () -> top() == f);
        menu(R.id.menu_chatRoom_settings);
        waitFor("settings", () -> top() instanceof SettingsFragment.SettingsFragmentWrapper);
        activity.router.goBack();
        waitFor("room", () -> top() == f);
        menu(R.id.menu_chatRoom_gift_store);
        waitFor("gift store", () -> top() instanceof GiftStoreFragment);
        // The toolbar's gift store opens with no recipient set.
        assertNull(giftRecipient(f));
    }

    /** J34 prompts: a guest with no saved nickname is asked for one on entry; "change nick" in the user menu refuses a nick in use and applies a free one. */
    @Test
    public void nicknamePromptAndChange() {
        launch(null);
        joinAsOther("lobby");
        asGuest();
        int shown = ShadowDialog.getShownDialogs().size();
        ChatRoomFragment f = enterRoom("lobby");
        AlertDialog prompt = newDialog(shown);
        // A guest with no saved nickname gets a prompt whose positive button has the done2 text.
        assertEquals(str(R.string.dialog_nickname_done2), String.valueOf(prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        prompt.dismiss();
        settle();

        // After the prompt is dismissed, the guest's current nickname is read and used to find the
        // user's own row.
        String me = room(f).getCurrentUser().nickname;
        shown = ShadowDialog.getShownDialogs().size();
        choose(userMenu(f, me), R.string.chat_room_userlist_cmd_change_nick);
        AlertDialog d = newDialog(shown);
        EditText nick = d.findViewById(R.id.user_nick);
        // guest_1 belongs to the participant who joined first, so the dialog stays open and the
        // field shows the in-use error.
        nick.setText("guest_1");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(d.isShowing());
        assertEquals(str(R.string.chat_room_nickinuse), String.valueOf(nick.getError()));
        nick.setText("gary");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("nick applied", () -> room(f).getCurrentUser().nickname.equals("gary"));
    }

    /** J37 kicked: the owner kicks the user: a toast, and the room screen closes. */
    @Test
    public void kickedUserLeavesRoom() {
        launch(null);
        ChatRoom bob = joinAsAccount("bob", "bob");
        signUp("alice");
        ChatRoomFragment f = enterRoom("bob");
        waitFor("bob sees alice", () -> bob.userList.findByNickname("alice") != null);

        // Bob, still in his room, kicks alice through his own user list.
        bob.userList.kick(bob.userList.findByNickname("alice"));
        waitFor("back in the directory", () -> top() instanceof ChatCategoriesFragment);
        assertEquals(str(R.string.toasts_kill_kicked), toast());
        // Any of these three states counts as the room screen being gone.
        assertTrue(f.isRemoving() || f.isDetached() || !f.isAdded());
    }

    /** J37 connection loss: the network drops (banner) and returns (the room connects again); the engine drops the session for the network (toast) and the room connects again by itself after a pause. */
    @Test
    public void connectionLossReconnects() throws Exception {
        launch(null);
        signUp("alice");
        ChatRoomFragment f = enterRoom("lobby");
        ChatRoom room = room(f);
        // enteringId is read by reflection; a larger value after an event proves a new entry
        // attempt was made.
        Field id = ChatRoom.class.getDeclaredField("enteringId");
        id.setAccessible(true);
        View banner = f.requireView().findViewById(R.id.chat_room_no_connection_notification);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION brings up the banner.
        // Restoring the saved NetworkInfo and broadcasting again brings the room back.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("no-connection banner", () -> banner.getVisibility() == View.VISIBLE);
        int before = id.getInt(room);
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("connected again", () -> banner.getVisibility() == View.GONE && attempt(id, room) > before && room.isEntered());

        int second = id.getInt(room);
        // The kill is passed with the current attempt's id and the network reason.
        room.onKilled(second, ChatRoom.QUITREASON_NET);
        waitFor("toast", () -> str(R.string.toasts_kill_net).equals(toast()));
        assertSame(f, top());
        // The clock moves 5 s so the delayed reconnection runs, and the room screen must stay on
        // top throughout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("connected again after the pause", () -> attempt(id, room) > second && room.isEntered());
        assertSame(f, top());
    }

    /**
     * Wraps the checked exception so the field can be read inside wait lambdas.
     */
    static int attempt(Field enteringId, ChatRoom room) {
        try {
            return enteringId.getInt(room);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
