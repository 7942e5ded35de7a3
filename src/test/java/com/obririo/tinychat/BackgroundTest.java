/*
 * Tests the work that runs beside the screens: route sync with the site, the hashed e-mail upload,
 * the dispatch queue's start-up, room entry without ads, network and lifecycle listeners,
 * sign-out, back handling and keyboard layout. The site is started once for the class. Each test
 * then launches through AppTest and watches files, preferences, the site's recorded uploads,
 * started intents or the view tree. settle and keyboard play the host's part by drawing frames and
 * resizing the display, and sha1 rebuilds the hash the upload must carry.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.dal.LoginResultEntity;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.fragments.SettingsFragment;
import com.obririo.tinychat.os.DispatchQueue;
import com.obririo.tinychat.site.SiteStandin;
import com.obririo.tinychat.ui.fragment.profile.SelfProfileFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.time.Duration;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import air.com.tinychat.mobile.R;

/** What runs beside the screens: site sync, upload, listeners, sign-out and back. */
public class BackgroundTest extends AppTest {
    /** The host starts the site before the app, as the launcher does. */
    @BeforeClass
    public static void siteRuns() {
        // BeforeClass runs once, before any test of the class launches the app.
        SiteStandin.start();
    }

    /** The host's part: draws frames for a second, so the drawer's slide runs to its end. */
    private void settle() {
        // The canvas is only a target for drawing frames. Sixty frames of 16 ms add up to 960 ms
        // of looper time.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
        idle();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** J53: the start fetches the site's routes; a site path that is also a valid room name then opens in the browser. */
    @Test
    public void siteRoutesFromTheSiteKeepSitePagesOutOfRooms() {
        // Waits for the routes file in the app's files directory, so the link below is judged with
        // the site's routes already stored.
        await("site routes stored", () -> new File(app().getFilesDir(), "siteRoutes").isFile());
        AppLinksTest.installBrowser();
        launch(link("https://localhost/settings"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // String.valueOf turns a missing intent into the text null, so the assert fails with a
        // message instead of throwing.
        assertEquals("https://localhost/settings", String.valueOf(started == null ? null : started.getData()));
        assertFalse(top() instanceof ChatRoomFragment);
    }

    private static String sha1(String s) throws Exception {
        // BigInteger with sign 1 reads the 20 digest bytes as a positive number, and %040x pads
        // the result back to 40 hex digits. Without the padding, a digest that starts with a zero
        // byte would print only 38 digits.
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))));
    }

    /** J54: a signed-in start sends the hashed e-mail to the site once; the next start within 14 days sends nothing. */
    @Test
    public void signedInStartUploadsHashedEmailOnce() throws Exception {
        String email = "circe@example.com";
        // URLEncoder turns the colon into %3A, so the match is made on the encoded form that the
        // upload's file field starts with.
        String hema = "hema=" + URLEncoder.encode("H1:" + sha1(email), "UTF-8");
        // A Supplier, so each call reads the site's uploads afresh.
        java.util.function.Supplier<List<Map<String, String>>> mine = () -> SiteStandin.uploads().stream()
                .filter(u -> String.valueOf(u.get("file")).startsWith(hema)).collect(Collectors.toList());
        launch(null);
        register("circe");
        // Registering alone uploads nothing; the next signed-in start is the one that sends.
        assertTrue(mine.get().isEmpty());

        launch(null);
        await("upload", () -> !mine.get().isEmpty());
        Map<String, String> upload = mine.get().get(0);
        assertEquals("1000", upload.get("acc"));
        assertEquals("mobile", upload.get("user"));
        assertEquals("2000", upload.get("dps"));
        assertTrue(upload.get("file"), upload.get("file").contains(",os=Android"));
        // The upload counts as confirmed once the app has stored the e-mail under circulate_email
        // in the circulate preferences.
        await("upload confirmed", () -> email.equals(app().getSharedPreferences("circulate", 0).getString("circulate_email", "")));

        Thread.sleep(1100); // a stored upload time equal to the current second reads as "never uploaded"
        launch(null);
        // Ten idles, about a second, give the third start time to upload before the count is
        // taken.
        for (int i = 0; i < 10; i++) idle();
        // There is still only one matching upload, so the third start sent none.
        assertEquals(1, mine.get().size());
    }

    /** J54: an e-mail with letters beyond ASCII is hashed whole, as its UTF-8 bytes. */
    @Test
    public void uploadHashesAnAccentedEmailWhole() throws Exception {
        // ë is two bytes in UTF-8 (C3 AB), and the expected hash is taken over all of the e-mail's
        // bytes.
        String email = "zoë@example.com";
        String hema = "hema=" + URLEncoder.encode("H1:" + sha1(email), "UTF-8");
        launch(null);
        // Registered directly rather than through register, whose helper would derive the e-mail
        // from the name.
        LoginResultEntity signedUp = answer(cb -> App.getInstance().RegisterLoginTinychat("zoe", "secret1", email, "1/2/1990", true, false, cb));
        assertTrue(signedUp.loggedIn);
        // This second launch is the signed-in start that uploads.
        launch(null);
        await("upload", () -> SiteStandin.uploads().stream().anyMatch(u -> String.valueOf(u.get("file")).startsWith(hema)));
    }

    /** A dispatch queue lets every thread that posted before its looper was up go on once it is. */
    @Test
    public void dispatchQueueWakesEveryEarlyPoster() throws Exception {
        CountDownLatch up = new CountDownLatch(1);
        DispatchQueue queue = new DispatchQueue("queue", Thread.NORM_PRIORITY) {
            @Override
            public void run() {
                // Every run of the queue's thread blocks here first, so the looper stays down
                // until the latch opens.
                try { up.await(); } catch (InterruptedException e) { return; }
                super.run();
            }
        };
        // Two threads call post while the looper is held down, and both must end up waiting inside
        // post.
        List<Thread> posters = List.of(new Thread(() -> queue.post(() -> { })), new Thread(() -> queue.post(() -> { })));
        posters.forEach(Thread::start);
        // The WAITING state shows each poster blocked, not finished and not still starting.
        await("both waiting", () -> posters.stream().allMatch(t -> t.getState() == Thread.State.WAITING));
        up.countDown();
        // Each join gives up after 2 s, so a poster that is never woken fails the assert instead
        // of hanging the test.
        for (Thread t : posters) t.join(2000);
        assertTrue(posters.stream().noneMatch(Thread::isAlive));
    }

    /** J56: with interstitials off, entering a room connects at once, also once the subscriber flag is known. */
    @Test
    public void roomEntryConnectsWithoutAnAd() {
        launch(null);
        register("adele");
        launch(link("tinychat://room=lobby"));
        await("entered", () -> top() instanceof ChatRoomFragment && ((ChatRoomFragment) top()).getChatRoom().isEntered());
        // By now the subscriber flag is known, as FALSE, and the second entry below runs with it
        // set.
        assertEquals(Boolean.FALSE, App.getInstance().getIsSubscription());

        launch(link("tinychat://room=garden"));
        await("entered again", () -> top() instanceof ChatRoomFragment && ((ChatRoomFragment) top()).getChatRoom().isEntered());
        // No activity was started for either entry, so no ad screen came between them.
        assertNull("no ad screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private boolean offlineBannerShown() {
        String text = activity.getString(R.string.no_internet_connection);
        return anyShown(activity.getWindow().getDecorView(), text);
    }

    private static boolean anyShown(View root, String text) {
        // contentEquals compares the text even when getText returns a styled CharSequence. isShown
        // also requires every ancestor to be visible.
        return descendants(root).stream().anyMatch(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown());
    }

    /** J58: losing the network shows the offline banner on the directory; getting it back hides it. */
    @Test
    public void networkLossShowsOfflineBanner() {
        launch(null);
        register("nora");
        // The second launch is a signed-in start, which opens the directory.
        launch(null);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        assertFalse(offlineBannerShown());
        setNetwork(false);
        // setNetwork idles after its broadcast, so the banner is checked right away.
        assertTrue(offlineBannerShown());
        setNetwork(true);
        assertFalse(offlineBannerShown());
    }

    /** J58: while the activity is paused or the screen is off, App holds engine answers and delivers them on resume. */
    @Test
    public void pausedScreenHoldsAnswersUntilResume() {
        // Built directly so that the controller stays at hand for pause and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        register("paula");
        // An array so the lambdas can set the flags: got[0] belongs to the pause case and got[1]
        // to the screen-off case.
        boolean[] got = {false, false};

        controller.pause();
        App.getInstance().LoginInfo(r -> got[0] = true);
        // Ten idles give the answer about a second to arrive, and it must not arrive.
        for (int i = 0; i < 10; i++) idle();
        assertFalse("held while paused", got[0]);
        controller.resume();
        await("delivered on resume", () -> got[0]);

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        App.getInstance().LoginInfo(r -> got[1] = true);
        for (int i = 0; i < 10; i++) idle();
        assertFalse("held while the screen is off", got[1]);
        // Screen on, with the activity still resumed, releases the held answer.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await("delivered with the screen on", () -> got[1]);
    }

    /** J60: sign out from the settings menu and from the profile menu; each time the sign-in menu, logged out. */
    @Test
    public void signOutFromSettingsAndFromProfile() {
        launch(null);
        register("sam");
        launch(null);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        menu(R.id.menu_chatCategories_settings);
        assertTrue(top() instanceof SettingsFragment.SettingsFragmentWrapper);
        // Sign-out lands on the sign-in menu at once, with no wait needed.
        menu(R.id.menu_settings_sign_out);
        assertTrue(String.valueOf(top()), top() instanceof SignInMenuFragment);
        assertFalse(App.getInstance().IsLogined());
        // A fresh launch shows that the signed-out state outlives the activity.
        launch(null);
        assertTrue("still signed out on the next start", top() instanceof SignInMenuFragment);

        // The account still exists, so signing in needs no new registration.
        login("sam", "secret1");
        await("signed in again", () -> App.getInstance().IsLogined());
        launch(null);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        menu(R.id.menu_chatCategories_profile);
        assertTrue(top() instanceof SelfProfileFragment);
        menu(R.id.menu_profile_sign_out);
        assertTrue(String.valueOf(top()), top() instanceof SignInMenuFragment);
        assertFalse(App.getInstance().IsLogined());
    }

    /** J61: back closes the room's user drawer first, then leaves the room; on the directory it closes the app. */
    @Test
    public void backClosesDrawerThenRoomThenApp() {
        launch(null);
        register("bea");
        launch(link("tinychat://room=lobby"));
        await("entered", () -> top() instanceof ChatRoomFragment && ((ChatRoomFragment) top()).getChatRoom().isEntered());
        ChatRoomFragment room = (ChatRoomFragment) top();
        DrawerLayout drawer = room.requireView().findViewById(R.id.drawer_layout);
        menu(R.id.menu_chatRoom_users);
        // The drawer slides over several frames, so it is only fully open after settle.
        settle();
        assertTrue("drawer open", drawer.isDrawerOpen(Gravity.END));

        activity.onBackPressed();
        settle();
        // isDrawerVisible is false only once the slide-out has fully ended, which is stricter than
        // asking isDrawerOpen.
        assertFalse("drawer closed", drawer.isDrawerVisible(Gravity.END));
        // The first back only closed the drawer, so the room is still on top.
        assertTrue(top() == room);

        activity.onBackPressed();
        await("directory", () -> top() instanceof ChatCategoriesFragment);

        activity.onBackPressed();
        // On the directory, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** The host's part: the soft keyboard takes the lower part of the screen (the visible frame shrinks) or gives it back. */
    private void keyboard(boolean up) {
        View root = activity.getWindow().getDecorView();
        // The keyboard is modelled by halving the display height: a decor view 1600 pixels tall
        // leaves 800.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(up ? root.getHeight() / 2 : root.getHeight());
        // The layout request makes the app see the new size on the next layout pass.
        root.requestLayout();
        idle();
    }

    /** J62: the keyboard coming up hides the sign-up screen's terms link; going down shows it again. */
    @Test
    public void keyboardHidesTermsLinkOnSignUp() {
        launch(null);
        // From the sign-in menu, the sign-up button opens the form that carries the terms link.
        click(R.id.sign_up_button);
        View tos = top().requireView().findViewById(R.id.signinf_tos_action);
        assertEquals(View.VISIBLE, tos.getVisibility());
        keyboard(true);
        assertEquals(View.GONE, tos.getVisibility());
        keyboard(false);
        assertEquals(View.VISIBLE, tos.getVisibility());
    }
}
