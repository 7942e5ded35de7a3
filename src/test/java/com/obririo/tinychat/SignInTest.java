/*
 * Drives MainActivity through every way in: the guest terms page, Facebook and Twitter social
 * sign-up, the password and registration forms, the birthday dialog and the consent page. Each
 * test launches the activity through AppTest helpers and clicks and types into views by id. It
 * then waits until the top fragment is the expected screen and checks App's signed-in flag and
 * login name. Accounts are made through App itself and signed out before the flow under test.
 * Facebook is answered by handing a built login result back to the activity, and the SDK's current
 * token is cleared before every test so no session carries over.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.PrivacyPolicyFragment;
import com.obririo.tinychat.fragments.TosFragment;
import com.obririo.tinychat.standin.Engine;
import com.obririo.tinychat.ui.TextInputView;
import com.obririo.tinychat.ui.fragment.signin.AuthAndRegFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;
import com.obririo.tinychat.ui.fragment.signin.SignUpSocialFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import air.com.tinychat.mobile.R;

/** Sign-in menu, password sign-in, registration, social sign-up, birthday, consent and terms (jobs J11-J17). */
public class SignInTest extends AppTest {

    /**
     * The isInitialized check keeps the reset from touching an SDK this run never set up;
     * otherwise a token from an earlier Facebook test would still be current when this one starts.
     */
    @Before
    public void noFacebookSession() {
        // the SDK keeps its session in statics across tests
        if (com.facebook.FacebookSdk.isInitialized()) AccessToken.setCurrentAccessToken(null);
    }

    // ---------------------------------------------------------------- jobs

    /** J11a + J17: a guest must accept the terms, then gets the room directory. */
    @Test
    public void guestAcceptsTermsThenSeesDirectory() {
        launch(null);
        click(R.id.sign_in_as_guest_button);
        // No await here: while TinychatApplication has no signed terms the guest button swaps
        // straight to the terms fragment, the branch signedTermsAreNotAskedAgain covers from the
        // other side.
        assertTrue(String.valueOf(top()), top() instanceof TosFragment);
        WebView terms = view(R.id.tos_text);
        assertTrue("JavaScript on", terms.getSettings().getJavaScriptEnabled());
        // Robolectric's WebView loads nothing by itself, so the page-finished hook is called by
        // hand to make the client run its styling script.
        shadowOf(terms).getWebViewClient().onPageFinished(terms, null); // the terms page has loaded
        // getLastEvaluatedJavascript keeps only the most recent script, so this proves the colour
        // script was the last one the page evaluated.
        assertEquals("white text on the dark background", "document.body.style.color=\"white\";", shadowOf(terms).getLastEvaluatedJavascript());
        click(R.id.tos_action);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        // Accepting records the signature in TinychatApplication's static flag while App stays
        // signed out: a guest reaches the directory with no account.
        assertTrue(TinychatApplication.getSignTermsOfService());
        assertFalse(app().IsLogined());
    }

    /** J11b + J14: a new Facebook user comes back from the SDK, picks a room name and birthday, and is signed in. */
    @Test
    public void facebookNewUserPicksRoomNameAndBirthday() throws Exception {
        launch(null);
        click(R.id.cont_with_facebook_button);
        // Must follow the click, because facebookAnswers replies to the login activity that the
        // click started.
        facebookAnswers("fbtoken1");
        await("social sign-up", () -> top() instanceof SignUpSocialFragment);
        // The suggestion equals the token string, so this also shows which token reached the
        // engine.
        assertEquals("fbtoken1", input(R.id.text_name).getText());   // the engine's suggestion

        type(R.id.text_name, "alice");
        type(R.id.birthday_date, "1.2.1990");
        click(R.id.signupwithf_signup_action);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        // The signed-in name is the typed room name, not the suggestion the field started with.
        assertTrue(app().IsLogined());
        assertEquals("alice", app().GetLoginName());
    }

    /** J11c: Twitter's callback delivers the identity; the new user picks a name and is signed in with that Twitter identity. */
    @Test
    public void twitterNewUserPicksRoomNameAndBirthday() {
        launch(null);
        click(R.id.cont_with_twitter_button);
        // Unlike Facebook, the test feeds nothing back here; this await covers the whole Twitter
        // round trip begun by the click.
        await("social sign-up", () -> top() instanceof SignUpSocialFragment);
        assertFalse(input(R.id.text_name).getText().isEmpty());

        type(R.id.text_name, "tweety");
        // the terms and back again: the same sign-up, finished with the Twitter identity below
        click(R.id.signupwithf_action_tos);
        // Visiting the terms page must not drop the pending Twitter sign-up; the checks below
        // prove the same fragment comes back.
        await("terms", () -> top() instanceof TosFragment);
        activity.onBackPressed();
        // Lets the back-stack pop finish before top() is read.
        idle();
        assertTrue(String.valueOf(top()), top() instanceof SignUpSocialFragment);
        assertFalse(input(R.id.text_name).getText().isEmpty());
        // The field is only known to be non-empty on return, so the name is typed again to make
        // sure "tweety" is what gets submitted.
        type(R.id.text_name, "tweety");
        type(R.id.birthday_date, "3.4.1991");
        click(R.id.signupwithf_signup_action);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        assertEquals("tweety", app().GetLoginName());

        // the same Twitter identity now signs straight in
        logoutAndRelaunch();
        // No sign-up form this time: the Twitter identity from the first round is now bound to the
        // "tweety" account, so it goes straight to the directory.
        click(R.id.cont_with_twitter_button);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        assertEquals("tweety", app().GetLoginName());
    }

    /** J11e: a social account without a birthday is asked for one; closed as the app goes to the background, the dialog signs out, then only; the chosen date completes the sign-in. */
    @Test
    public void socialAccountWithoutBirthdayIsAskedForIt() throws Exception {
        // A controller, not a plain launch, so the test can later pause and resume the activity.
        ActivityController<MainActivity> controller = launchController(null);
        App app = app();
        // The empty callback ignores the result; the await below is what waits for the sign-in.
        app.LoginWithFacebook("fbtoken2", "bob", r -> { });   // bound to Facebook, no birthday yet
        await("account", app::IsLogined);
        // Signed out, the account stays bound to Facebook with no birthday, so the next Facebook
        // login meets the birthday dialog instead of the sign-up form.
        app.Logout();

        click(R.id.cont_with_facebook_button);
        facebookAnswers("fbtoken2");
        birthdayDialog();
        // Pausing and resuming with the dialog open stands for going to the background; the app
        // must then sign out, which is awaited next.
        controller.pause().resume();
        await("signed out", () -> !app.IsLogined());

        click(R.id.cont_with_facebook_button);
        facebookAnswers("fbtoken2");
        // DatePicker months count from zero, so updateDate(1990, 0, 2) picks 2 January 1990.
        AlertDialog dialog = birthdayDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(1990, 0, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        // The extra idle lets any late sign-out run, so the IsLogined check catches one that would
        // follow the directory.
        idle();
        assertTrue("signed out again", app.IsLogined());
        assertEquals("bob", app.GetLoginName());
        // gdprCheck in the login result turning false is taken as the birthday having been saved;
        // it is awaited because it can settle after the directory shows.
        await("birthday stored", () -> !app.getLoginResult().userInfo.gdprCheck);
    }

    /** J11e + J12 + J16: a password account without a birthday, on either sign-in form, is asked for it before anything else; then consent, then the directory. */
    @Test
    public void passwordAccountWithoutBirthdayIsAskedForItFirst() {
        // Makes consent part of sign-in, so each pass below must show the privacy page, but only
        // after the birthday.
        Engine.requireConsent("http://localhost:8089/consent");
        launch(null);
        // "lena" goes through signInWithForm and "mia" through the older SignInFragment, so both
        // forms are held to the same order: birthday, consent, directory.
        for (String name : new String[]{"lena", "mia"}) {
            registerSignedOut(name, "secret8");
            // Registration needs a birthday, so it is removed afterwards to create an account
            // without one.
            Engine.forgetBirthdate(name);
            if (name.equals("lena")) signInWithForm(name, "secret8");
            else {   // the older sign-in form
                // Shown through the router directly, since the sign-in menu opens
                // AuthAndRegFragment rather than this form.
                activity.router.show(new SignInFragment());
                idle();
                type(R.id.signinf_name, name);
                type(R.id.text_pass, "secret8");
                click(R.id.signinf_signin_action);
            }
            AlertDialog dialog = birthdayDialog();
            // Gives the app time to move on if it would; the check after it then proves the dialog
            // holds the flow.
            idle();
            assertFalse(name + " went on behind the birthday dialog: " + top(),
                    top() instanceof PrivacyPolicyFragment || top() instanceof ChatCategoriesFragment);
            ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(1990, 0, 2);
            // Confirming the date is what lets the flow go on to consent.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await("consent", () -> top() instanceof PrivacyPolicyFragment);
            click(R.id.accept_button);
            await("directory", () -> top() instanceof ChatCategoriesFragment);
            assertEquals(name, app().GetLoginName());
            // Back on the sign-in menu for the next name.
            logoutAndRelaunch();
        }
    }

    /** J11d + J12: "sign in" opens the password form; name and password reach the directory; the reset link opens the browser. */
    @Test
    public void signInWithPasswordReachesDirectory() {
        launch(null);
        registerSignedOut("carol", "secret1");
        click(R.id.sign_in_button);
        assertTrue(String.valueOf(top()), top() instanceof AuthAndRegFragment);
        // The hidden e-mail field tells sign-in mode apart from sign-up mode of the same fragment.
        assertEquals(View.GONE, top().requireView().findViewById(R.id.text_email).getVisibility());

        // Gives the http reset link an activity to resolve to, whose package is checked below.
        installBrowser();
        click(R.id.reset_password_button);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("browser not opened", opened);
        assertEquals(activity.getString(R.string.reset_password_url), String.valueOf(opened.getData()));
        assertEquals("org.example.browser", opened.getComponent().getPackageName());

        type(R.id.signinf_name, "carol");
        type(R.id.text_pass, "secret1");
        // In AuthAndRegFragment the same id is the form's submit button, so this click sends the
        // form instead of reopening it.
        click(R.id.sign_in_button);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        assertEquals("carol", app().GetLoginName());
    }

    /** J11d + J13: "sign up" opens the registration form (with its terms link); a valid form registers and signs in. */
    @Test
    public void registerAccountReachesDirectory() {
        launch(null);
        click(R.id.sign_up_button);
        assertTrue(String.valueOf(top()), top() instanceof AuthAndRegFragment);
        click(R.id.signinf_tos_action);
        assertTrue(String.valueOf(top()), top() instanceof TosFragment);
        // The back press must return to the registration form, not to the menu.
        activity.onBackPressed();
        idle();
        assertTrue(String.valueOf(top()), top() instanceof AuthAndRegFragment);

        type(R.id.signinf_name, "dave");
        type(R.id.text_email, "dave@example.org");
        type(R.id.birthday_date, "5.6.1992");   // as the date picker writes it
        type(R.id.text_pass, "secret2");
        // The submit button shares the sign-in id in sign-up mode too.
        click(R.id.sign_in_button);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        assertEquals("dave", app().GetLoginName());
    }

    /** J16: a pending consent is shown after sign-in; accepting it leads to the directory, and it is not asked again. */
    @Test
    public void consentAcceptedLeadsToDirectory() {
        Engine.requireConsent("http://localhost:8089/consent");
        launch(null);
        registerSignedOut("erin", "secret3");
        signInWithForm("erin", "secret3");
        await("consent", () -> top() instanceof PrivacyPolicyFragment);
        click(R.id.accept_button);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        assertTrue(app().IsLogined());

        logoutAndRelaunch();
        // The second sign-in skips the privacy page: acceptance is kept for the account.
        signInWithForm("erin", "secret3");
        await("directory", () -> top() instanceof ChatCategoriesFragment);
    }

    // ---------------------------------------------------------------- rules and error paths

    /** J16: closing the consent page, its back arrow, or the system back all sign the user out to the sign-in menu. */
    @Test
    public void consentDeclinedSignsOut() {
        Engine.requireConsent("http://localhost:8089/consent");
        launch(null);
        registerSignedOut("frank", "secret4");
        // way 0 uses the close button, 1 the back arrow and 2 the system back; each pass signs in
        // again outside the UI first.
        for (int way = 0; way < 3; way++) {
            assertTrue(login("frank", "secret4").loggedIn);
            // Signing in through login() rather than the form means the relaunch itself must meet
            // the pending consent.
            launch(null);   // signed in: the launch itself asks for consent
            await("consent", () -> top() instanceof PrivacyPolicyFragment);
            if (way == 0) click(R.id.close_button);
            else if (way == 1) click(R.id.back_button);
            else activity.onBackPressed();
            idle();
            assertTrue("way " + way + ": " + top(), top() instanceof SignInMenuFragment);
            assertFalse("way " + way, app().IsLogined());
        }

        // declined at launch, then accepted after signing in again: signed in, in the directory
        signInWithForm("frank", "secret4");
        // Three declines never counted as acceptance, so the form sign-in still meets the consent
        // page.
        await("consent", () -> top() instanceof PrivacyPolicyFragment);
        click(R.id.accept_button);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        assertTrue(app().IsLogined());
    }

    /** J12 rules: no network, empty fields, and a refused password each stop the sign-in with their message. */
    @Test
    public void signInRefusals() {
        launch(null);
        registerSignedOut("gina", "secret5");
        click(R.id.sign_in_button);

        // The fields hold the right credentials, so only the missing connection can explain the
        // refusal; the network is restored right after so later checks reach the engine.
        setNetwork(false);
        type(R.id.signinf_name, "gina");
        type(R.id.text_pass, "secret5");
        click(R.id.sign_in_button);
        // Checked at once with no await: the offline and empty-field refusals happen before
        // anything is sent to the engine.
        assertShown(R.string.toasts_connection_none);
        setNetwork(true);

        // Only the name is cleared; the password still holds "secret5", so only the name message
        // is expected.
        type(R.id.signinf_name, "");
        click(R.id.sign_in_button);
        assertShown(R.string.toasts_loginname_empty);

        type(R.id.signinf_name, "gina");
        type(R.id.text_pass, "");
        click(R.id.sign_in_button);
        assertShown(R.string.toasts_passwd_empty);

        type(R.id.text_pass, "wrong!");
        click(R.id.sign_in_button);
        // Awaited, unlike the checks above, because a wrong password is refused by the engine.
        await("refusal", () -> shown(activity.getString(R.string.toasts_loginpasswd_wrong)));
        // A refusal leaves the form on top for another try.
        assertTrue(top() instanceof AuthAndRegFragment);
        assertFalse(app().IsLogined());
    }

    /** J13 rules: every empty field is flagged at once; the engine refuses bad names, e-mails and under-13 birthdays. */
    @Test
    public void registrationRefusals() {
        launch(null);
        click(R.id.sign_up_button);
        // An empty form must show all four empty-field messages together, not stop at the first
        // one.
        click(R.id.sign_in_button);
        assertShown(R.string.toasts_loginname_empty);
        assertShown(R.string.toasts_email_empty);
        assertShown(R.string.toasts_passwd_empty);
        assertShown(R.string.toasts_birthday_empty);

        // Despite its name this is five years before now: with the current year Y the birthday
        // becomes 1.1.(Y-5), an age of about five, under 13.
        String thisYear = String.valueOf(java.time.LocalDate.now().getYear() - 5);
        // Each row holds a name, e-mail and birthday, then a part of the engine's refusal text,
        // matched with shownContaining because only that part is fixed here.
        String[][] refused = {
                {"bad name!", "h@example.org", "1.1.1990", "Names may hold"},
                {"hank", "not-an-email", "1.1.1990", "valid email"},
                {"hank", "h@example.org", "1.1." + thisYear, "13 or older"},
        };
        for (String[] r : refused) {
            type(R.id.signinf_name, r[0]);
            type(R.id.text_email, r[1]);
            type(R.id.birthday_date, r[2]);
            // A valid password every time, so each row is refused only for its own bad field.
            type(R.id.text_pass, "secret6");
            click(R.id.sign_in_button);
            await(r[3], () -> shownContaining(r[3]));
            assertFalse(app().IsLogined());
        }
    }

    /** J14 rules: an empty birthday and a taken name stop the social sign-up; an under-13 birthday signs out to the menu with the reason. */
    @Test
    public void socialSignUpRefusals() throws Exception {
        launch(null);
        // Registers "ivy" so the same name is taken during the social sign-up below.
        registerSignedOut("ivy", "secret7");
        click(R.id.cont_with_facebook_button);
        facebookAnswers("fbtoken3");
        await("social sign-up", () -> top() instanceof SignUpSocialFragment);

        // An empty birthday is refused on the form itself, so the message is checked without
        // waiting.
        type(R.id.birthday_date, "");
        click(R.id.signupwithf_signup_action);
        assertShown(R.string.toasts_birthday_empty);

        type(R.id.text_name, "ivy");
        type(R.id.birthday_date, "1.2.1990");
        click(R.id.signupwithf_signup_action);
        await("name taken", () -> shown("That name is taken"));
        assertTrue(top() instanceof SignUpSocialFragment);

        type(R.id.text_name, "junior");
        type(R.id.birthday_date, "1.2." + (java.time.LocalDate.now().getYear() - 5));
        // Unlike a taken name, an age under 13 ends the sign-up: back to the menu with the reason,
        // signed out.
        click(R.id.signupwithf_signup_action);
        await("sign-in menu", () -> top() instanceof SignInMenuFragment);
        await("reason", () -> shown("You must be 13 or older"));
        assertFalse(app().IsLogined());
    }

    /** J11 rules: without network the social buttons stop with a message; a refused birthday dialog (cancel) signs out. */
    @Test
    public void socialRefusals() throws Exception {
        launch(null);
        App app = app();
        // An account bound to Facebook without a birthday, as in
        // socialAccountWithoutBirthdayIsAskedForIt.
        app.LoginWithFacebook("fbtoken4", "kim", r -> { });
        await("account", app::IsLogined);
        app.Logout();

        setNetwork(false);
        click(R.id.cont_with_twitter_button);
        assertShown(R.string.toasts_connection_none);
        // Two idles give a Twitter authorization time to reach the sign-up screen; the menu still
        // on top shows none began.
        idle(); idle();   // time for an authorization round trip, had one started
        assertTrue("Twitter sign-in went on offline", top() instanceof SignInMenuFragment);
        click(R.id.cont_with_facebook_button);
        assertShown(R.string.toasts_connection_none);
        // No queued activity-for-result means the Facebook login activity was never started.
        assertTrue("Facebook login started offline", shadowOf(activity).getNextStartedActivityForResult() == null);
        setNetwork(true);

        click(R.id.cont_with_facebook_button);
        facebookAnswers("fbtoken4");
        // The negative button cancels the dialog, which must sign out.
        birthdayDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(top() instanceof SignInMenuFragment);
        await("signed out", () -> !app.IsLogined());
    }

    /** J17 rule: once the terms are signed, a guest goes straight to the directory. */
    @Test
    public void signedTermsAreNotAskedAgain() {
        // The flag is static in TinychatApplication, so it is set before the launch that reads it.
        TinychatApplication.signTermsOfService();
        launch(null);
        click(R.id.sign_in_as_guest_button);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
    }

    // ---------------------------------------------------------------- helpers

    private static App app() { return App.getInstance(); }

    /** An account made through App's own registration, then signed out (after the launch: App needs its activity). */
    private static void registerSignedOut(String name, String password) {
        // register is the AppTest helper; the idle lets the sign-out finish before the test goes
        // on.
        register(name, password);
        app().Logout();
        idle();
    }

    private void logoutAndRelaunch() {
        // After signing out, the new launch starts from the sign-in menu.
        app().Logout();
        idle();
        launch(null);
    }

    /**
     * Narrows the generic view lookup to the app's text input type.
     */
    private TextInputView input(int id) { return view(id); }

    private void assertShown(int stringId) {
        // The expected text is read from resources, so checks follow whatever text the app's
        // strings hold.
        String text = activity.getString(stringId);
        assertTrue("not shown: " + text, shown(text));
    }

    /** Whether a visible text on screen (a floating message or a field's error) reads exactly this. */
    private boolean shown(String text) { return find(activity.getWindow().getDecorView(), text, false); }

    /**
     * For engine messages of which only a part is fixed by the test.
     */
    private boolean shownContaining(String text) { return find(activity.getWindow().getDecorView(), text, true); }

    /**
     * Walks every descendant of root; only visible TextViews count. A null text becomes "null"
     * through String.valueOf, and part chooses contains over equals: "13 or older" matches "You
     * must be 13 or older" only when part is true.
     */
    private static boolean find(View root, String text, boolean part) {
        return descendants(root).stream().anyMatch(v -> {
            if (!(v instanceof TextView) || v.getVisibility() != View.VISIBLE) return false;
            String t = String.valueOf(((TextView) v).getText());
            return part ? t.contains(text) : t.equals(text);
        });
    }

    private static AlertDialog birthdayDialog() {
        // All three conditions matter: an earlier or unrelated alert that is closed or has no date
        // picker must not pass for the birthday dialog.
        await("birthday dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.date_picker) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the Facebook login activity the app started, as the SDK's own activity would: a token for the app's request. */
    private void facebookAnswers(String token) throws Exception {
        // Takes the next activity started for a result off the shadow's queue, so every answer
        // needs its own click first.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("Facebook login not started", started);
        // The SDK's login request and result types are reached by name through reflection; the
        // request is read back from the started intent so the result answers the app's own
        // request.
        Class<?> requestClass = Class.forName("com.facebook.login.LoginClient$Request");
        Object request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The app id comes from resources, the user id is "42", and expiry is one hour on
        // (3,600,000 ms) so the token counts as valid.
        AccessToken accessToken = new AccessToken(token, activity.getString(R.string.facebook_app_id), "42",
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3_600_000L), null, null);
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", requestClass, AccessToken.class);
        // createTokenResult is not public, so access is forced.
        create.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, accessToken));
        // Delivered with RESULT_OK against the same intent, as if the login activity had finished;
        // the idle lets the app's callback run.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** A web browser on the device, so links can leave the app. */
    private static void installBrowser() {
        // An activity registered under a made-up package, given a filter for VIEW intents with the
        // default and browsable categories on http and https, which is what a link needs to
        // resolve.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The checked exception from adding the filter is rethrown unchecked.
        try { pm.addIntentFilterForActivity(browser, filter); } catch (Exception e) { throw new RuntimeException(e); }
    }
}
