/*
 * Drives MainActivity with links as the system delivers them, then checks which screen ends on top
 * or which intent leaves the app. Tests launch through AppTest and call register where a link
 * needs an account, then wait with awaitTop or roomOnTop. installBrowser and BrowserTabs put a
 * browser with a Custom Tabs service into Robolectric's package manager, and forgetBrowser clears
 * the app's cached provider afterwards. The captcha tests open a room that asks for a captcha,
 * find its page among the started intents, and feed the answer link back to the same activity.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.fragment.app.Fragment;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.bll.CustomTabsHelper;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.fragments.CoinsFragment;
import com.obririo.tinychat.fragments.PromoteFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftStoreFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionFragment;
import com.obririo.tinychat.ui.fragment.subscriptions.SubscriptionsFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.List;

import air.com.tinychat.mobile.R;

/** App links, each given to MainActivity as a VIEW intent, the way the system hands it over. */
public class AppLinksTest extends AppTest {
    /**
     * Waits until a room screen is on top, because the cast below would fail while another screen
     * is still there.
     */
    private String roomOnTop() {
        await("a room on top", () -> top() instanceof ChatRoomFragment);
        return ((ChatRoomFragment) top()).getChatRoom().getRoomName();
    }

    /**
     * The class object does the type check at run time, which a bare T can't do, and its simple
     * name labels the timeout message.
     */
    private <T extends Fragment> void awaitTop(Class<T> screen) {
        await(screen.getSimpleName() + " on top", () -> screen.isInstance(top()));
    }

    @Test
    public void roomLinkByAppSchemeOpensTheRoom() {
        // The app-scheme room link needs no account: nothing is registered first.
        launch(link("tinychat://room=lobby"));
        assertEquals("lobby", roomOnTop());
    }

    @Test
    public void roomLinksByWebPathOpenTheRoom() {
        // A first launch comes before register, because App's settings use the activity.
        launch(null);
        register("alice");
        launch(link("https://localhost/room/lobby"));
        assertEquals("lobby", roomOnTop());

        // Plain http, and a path with no room segment, are read as a room name too.
        launch(link("http://localhost/chess"));
        assertEquals("chess", roomOnTop());
    }

    @Test
    public void shortcutsWhenLoggedOut() {
        // Signed out, the my-room shortcut falls back to the sign-in menu, while the live
        // directory shortcut needs no account.
        launch(link("tinychat://shortcut?myroom"));
        awaitTop(SignInMenuFragment.class);

        launch(link("tinychat://shortcut?livedirectory"));
        awaitTop(ChatCategoriesFragment.class);
    }

    @Test
    public void myRoomShortcutOpensOwnRoom() {
        launch(null);
        register("alice");
        // Signed in, my-room opens the room named after the account.
        launch(link("tinychat://shortcut?myroom"));
        assertEquals("alice", roomOnTop());
    }

    @Test
    public void enterRoomShortcutAsksForTheRoomAndOpensIt() {
        launch(link("tinychat://shortcut?enterroom"));
        // This shortcut shows a dialog rather than a screen. Robolectric keeps the last dialog
        // shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("enter-room dialog", dialog);
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.enterRoomD_room_name)).setText("garden");
        // The positive button submits the typed name, and the room opens under that name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("garden", roomOnTop());
    }

    @Test
    public void giftLinksOpenTheStoreOrTheGiftAddressedToTheRoom() {
        launch(null);
        register("alice");
        // The to parameter alone gives the store. A gift number in the fragment gives that gift,
        // with the room from to carried onto its screen.
        launch(link("https://localhost/gifts?to=lobby"));
        awaitTop(GiftStoreFragment.class);

        launch(link("https://localhost/gifts?to=lobby#gift=1"));
        awaitTop(GiftFragment.class);
        View gift = top().requireView();
        assertEquals("Rose", ((TextView) gift.findViewById(R.id.giftF_title)).getText().toString());
        assertEquals("lobby", ((TextView) gift.findViewById(R.id.giftF_room_name)).getText().toString());

        launch(link("https://localhost/gifts?to=lobby#gift=rose"));     // not a gift number: the store
        awaitTop(GiftStoreFragment.class);
    }

    @Test
    public void promoteLinkNeedsLogin() {
        launch(link("https://localhost/promote"));
        // Nothing was registered yet, so the link is refused with a toast and the screen stays
        // away. The same link works once the user is signed in.
        assertEquals(activity.getString(R.string.not_signed_in), toast());
        assertFalse(top() instanceof PromoteFragment);

        register("alice");
        launch(link("https://localhost/promote"));
        awaitTop(PromoteFragment.class);
    }

    @Test
    public void coinsLinkOpensTheCoinShop() {
        launch(link("https://localhost/coins/intro"));
        assertEquals(activity.getString(R.string.not_signed_in), toast());
        assertFalse(top() instanceof CoinsFragment);

        register("alice");
        launch(link("https://localhost/coins/intro"));
        awaitTop(CoinsFragment.class);
    }

    @Test
    public void subscriptionLinksOpenPlansOrOnePlan() {
        launch(null);
        register("alice");
        launch(link("https://localhost/subscription"));
        awaitTop(SubscriptionsFragment.class);

        // A plan name after buy opens that single plan rather than the list.
        launch(link("https://localhost/subscription/buy/Extreme"));
        awaitTop(SubscriptionFragment.class);
    }

    /** The host's part: a browser installed on the device, with a Custom Tabs service. */
    static void installBrowser() {
        // The browser activity answers only VIEW links with the https scheme, in the default and
        // browsable categories, so http links don't resolve to it.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        // Binding the Custom Tabs connection intent for this package returns the binder of a
        // BrowserTabs instance, so a connection attempt finds a live service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("org.example.browser"),
                tabs, new BrowserTabs().onBind(null));
    }

    /** The browser's Custom Tabs service: accepts every session. */
    static class BrowserTabs extends CustomTabsService {
        /**
         * Warmup, sessions, launch hints and visual updates all succeed. Message channels,
         * relationship checks and file transfer are refused.
         */
        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken s, Uri url, Bundle extras, List<Bundle> others) { return true; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken s, Bundle bundle) { return true; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken s, Uri origin) { return false; }
        @Override protected int postMessage(CustomTabsSessionToken s, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
        @Override protected boolean validateRelationship(CustomTabsSessionToken s, int relation, Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken s, Uri uri, int purpose, Bundle extras) { return false; }
    }

    /** The app keeps the Custom Tabs provider it found for the process; other tests run without a browser. */
    @After
    public void forgetBrowser() throws Exception {
        // The static field is reached by reflection and set to null (the receiver is null because
        // the field is static). The next test then searches for a provider afresh instead of
        // reusing this browser's package.
        Field cached = CustomTabsHelper.class.getDeclaredField("cachedPackage");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /**
     * Each call takes the oldest started intent not yet read, or null when none is left, so every
     * read consumes one.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void otherSiteLinkOpensInTheBrowser() {
        installBrowser();
        // The app doesn't open this path itself, so the link goes to the browser unchanged.
        launch(link("https://localhost/about/team"));
        Intent started = nextStarted();
        assertNotNull("browser intent", started);
        assertEquals("org.example.browser", started.getComponent().getPackageName());
        assertEquals("https://localhost/about/team", String.valueOf(started.getData()));
    }

    /** Opens the room "humans", which asks for a captcha, by its link: the captcha page opens in the browser. */
    ActivityController<MainActivity> openCaptchaRoom() {
        installBrowser();
        // The controller is kept so that the answer link can later reach this same activity.
        ActivityController<MainActivity> controller = launchController(link("tinychat://room=humans"));
        // Started intents are read one at a time until the captcha page shows up. Any intent
        // started before it is consumed and dropped.
        await("captcha page", () -> {
            Intent i = nextStarted();
            return i != null && String.valueOf(i.getData()).startsWith("http://localhost:8089/captcha?");
        });
        return controller;
    }

    /** The captcha page, opened in a Custom Tab, answers through a link; the room then lets the user in. */
    @Test
    public void captchaAnswerLinkLetsTheRoomIn() {
        ActivityController<MainActivity> controller = openCaptchaRoom();
        // The answer comes back the way it does after the Custom Tab: the activity pauses, gets
        // the new intent, then resumes.
        controller.pause();
        controller.newIntent(link("tinychat://solvecaptchachatroom?captchaResponse=abc"));
        controller.resume();
        ChatRoomFragment room = (ChatRoomFragment) top();
        await("room entered", () -> room.getChatRoom().isEntered());
        // A captcha answer gives full entry, not read-only.
        assertFalse(room.getChatRoom().IsLurker());
    }

    /** "Proceed as lurker" on the captcha page enters read-only. */
    @Test
    public void captchaLurkerLinkEntersReadOnly() {
        ActivityController<MainActivity> controller = openCaptchaRoom();
        // Unlike the answer test, this intent arrives without a pause first.
        controller.newIntent(link("tinychat://solvecaptchachatroom?lurker"));
        ChatRoomFragment room = (ChatRoomFragment) top();
        await("room entered", () -> room.getChatRoom().isEntered());
        assertTrue(room.getChatRoom().IsLurker());
    }

    /** An answer link that carries no answer at all is taken as a wrong answer: the room doesn't let the user in. */
    @Test
    public void captchaLinkWithoutAnswerLetsNobodyIn() {
        ActivityController<MainActivity> controller = openCaptchaRoom();
        controller.newIntent(link("tinychat://solvecaptchachatroom"));
        // There is a single idle and no wait. The check passes if no room screen is on top, or if
        // the room on top was never entered.
        idle();
        assertFalse(top() instanceof ChatRoomFragment && ((ChatRoomFragment) top()).getChatRoom().isEntered());
    }
}
