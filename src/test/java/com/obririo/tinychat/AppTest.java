/*
 * Base class for the tests that run the whole app under Robolectric. Each test starts with the
 * engine reset, then launches MainActivity. The launch stores the new activity in a field that the
 * screen helpers read, so a launch must come before top, view, click or menu. Waiting is done by
 * polling: idle pumps the main looper and sleeps so other threads can post, and await repeats that
 * until a condition holds or the deadline passes. Account and room helpers call App the way the
 * screens do, and answer turns App's callbacks into plain return values.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.dal.EnterRoomResultEntity;
import com.obririo.tinychat.dal.LoginResultEntity;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.fragments.BaseFragment;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.standin.Engine;
import com.obririo.tinychat.ui.TextInputView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import air.com.tinychat.mobile.R;

/** Base of the tests that run the app: a fresh engine, the launch, waiting for the app's threads, and the steps many tests take. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Replaced by every launch; the earlier activity is no longer referenced here.
     */
    protected MainActivity activity;

    @Before
    public void resetEngine() {
        // JUnit runs this before every test, so each test's launches meet the engine just after
        // reset.
        Engine.reset();
    }

    // ------------------------------------------------------------------ launch and wait

    /** Launches MainActivity as the launcher does, or with the given intent, and lets it settle. */
    protected MainActivity launch(Intent intent) {
        launchController(intent);
        return activity;
    }

    /** Like launch, keeping the controller that drives the activity's lifecycle further. */
    protected ActivityController<MainActivity> launchController(Intent intent) {
        // A null intent means a start from the launcher: MAIN with the LAUNCHER category.
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup drives the activity through create, start and resume and makes it visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Gives work that create and resume posted, or started on other threads, a chance to
        // finish before the caller looks.
        idle();
        return controller;
    }

    /** A link as the system hands it to the app: a VIEW intent. */
    protected static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** Runs the main looper until the app's background threads have had time to post their results. */
    protected static void idle() {
        // Five rounds of pumping, each followed by a 20 ms sleep, give other threads about 100 ms
        // to post. The last idle runs whatever they posted during the final sleep.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds; fails after twenty seconds. */
    protected static void await(String what, BooleanSupplier condition) {
        await(what, condition, AppTest::idle);
    }

    /** Runs the step (a way of idling) until the condition holds; fails after twenty seconds. */
    protected static void await(String what, BooleanSupplier condition, Runnable step) {
        // The deadline is 20000 ms from now. The condition is tested before each step, so one that
        // already holds returns at once without stepping.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails only after the deadline. A step that runs long past it still completes before
            // this check.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            step.run();
        }
    }

    // ------------------------------------------------------------------ accounts and rooms through App, as the screens call it

    /** Runs one of App's (or ChatRoom's) calls that answer through a callback, and waits for the answer. */
    protected static <T> T answer(Consumer<AppUtils.Action1<T>> call) {
        // Atomic holders because the callback may run on another thread. The separate flag tells
        // arrival apart from an answer that is itself null.
        AtomicReference<T> box = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        call.accept(v -> { box.set(v); done.set(true); });
        // await pumps the main looper, so callbacks delivered through the main thread arrive too.
        await("callback", done::get);
        return box.get();
    }

    /** Registers an account through App's own wrapper, as the sign-up screen does, which signs it in (after a launch: App's settings use the activity). */
    protected static LoginResultEntity register(String name) {
        return register(name, "secret1");
    }

    protected static LoginResultEntity register(String name, String password) {
        App app = App.getInstance(RuntimeEnvironment.getApplication());
        LoginResultEntity result = answer(cb -> app.RegisterLoginTinychat(name, password, name + "@example.com", "1/2/1990", true, false, cb));
        assertTrue("signed in as " + name, app.IsLogined());
        return result;
    }

    /** Signs in through App's own wrapper, as the sign-in screen does; the engine's answer. */
    protected static LoginResultEntity login(String name, String password) {
        return answer(cb -> App.getInstance().LoginTinychat(name, password, cb));
    }

    /** Enters a room typed by name through App, as the enter-room dialog and ChatRoomFragment do: a ChatRoom, connected and awake. */
    protected static ChatRoom joinRoom(String room) {
        RoomEntity entity = new RoomEntity();
        entity.room = room;
        entity.type = -1;
        ChatRoom chatRoom = App.getInstance().GetChatroom(entity);
        chatRoom.onResume();
        EnterRoomResultEntity entered = answer(cb -> chatRoom.Connect("", false, "", "", cb));
        // A null answer fails, and so does an answer that isn't entered.
        assertTrue("entered " + room, entered != null && entered.entered);
        return chatRoom;
    }

    // ------------------------------------------------------------------ the screen

    /** The screen on top: the popup container's fragment when there is one, else the main container's. */
    protected Fragment top() {
        // The popup container is asked first, so a popup counts as the top even when a screen lies
        // under it in the main container.
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container_popup);
        return f != null ? f : activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A view of the screen on top; fails when there is none. */
    protected <T extends View> T view(int id) {
        // requireView throws when the top fragment has no view yet. A missing id comes back null
        // and fails the assert, which names the id and the fragment.
        T v = top().requireView().findViewById(id);
        assertNotNull("no view " + id + " on " + top(), v);
        return v;
    }

    /** Taps a view of the screen on top, as the user's tap would, and lets the app settle. */
    protected void click(int id) {
        click(view(id));
    }

    /** Taps the view (it must take the tap) and lets the app settle. */
    protected static void click(View v) {
        // performClick returns true only when a click listener ran, so tapping a view that takes
        // no taps fails the test.
        assertTrue(v.performClick());
        idle();
    }

    /** Taps a toolbar menu item of the screen on top and lets the app settle. */
    protected void menu(int id) {
        // The top screen must be a BaseFragment, or the cast fails. The call returns true only
        // when some handler took the item.
        assertTrue(((BaseFragment) top()).getToolbar().getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** Types into a text field (a TextInputView) of the screen on top. */
    protected void type(int id, String text) {
        // The type witness picks TextInputView for view's generic return type.
        this.<TextInputView>view(id).setText(text);
    }

    /** The view and everything under it, breadth first. */
    protected static List<View> descendants(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        // The list is also the queue: i walks it while children are appended behind. So a root
        // with children A and B, where A holds C, gives root, A, B, C.
        for (int i = 0; i < out.size(); i++)
            if (out.get(i) instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) out.get(i)).getChildCount(); j++) out.add(((ViewGroup) out.get(i)).getChildAt(j));
        return out;
    }

    protected static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    // ------------------------------------------------------------------ steps a user takes

    /** From the sign-in menu: the sign-in form, name and password, sent. */
    protected void signInWithForm(String name, String password) {
        // The same id serves both screens: the first tap opens the form from the menu, and the
        // second sends it.
        click(R.id.sign_in_button);
        type(R.id.signinf_name, name);
        type(R.id.text_pass, password);
        click(R.id.sign_in_button);
    }

    /** From the sign-in menu: continue as guest, agree to the terms, on to the directory. */
    protected void continueAsGuest() {
        click(R.id.sign_in_as_guest_button);
        // The terms must be agreed to before the directory shows. It arrives later, hence the
        // wait.
        click(R.id.tos_action);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
    }

    /** The host's part: the device loses or regains its network and the system's connectivity broadcast tells the app. */
    protected static void setNetwork(boolean connected) {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes Wi-Fi and available, and connected or disconnected according
        // to the flag.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // The broadcast reaches the registered receivers, and idle lets them act before the caller
        // checks.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }
}
