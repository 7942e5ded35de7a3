/*
 * Checks what MainActivity shows at launch: the sign-in menu when nobody is signed in, the room
 * directory once an account exists, and the privacy page when the engine wants consent. It also
 * checks that the application's own start registered receivers for connectivity and screen on and
 * off.
 */
package com.obririo.tinychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.PrivacyPolicyFragment;
import com.obririo.tinychat.standin.Engine;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTest {
    @Test
    public void launchShowsSignInMenuWhenLoggedOut() {
        launch(null);
        assertTrue(String.valueOf(top()), top() instanceof SignInMenuFragment);
    }

    @Test
    public void launchShowsRoomDirectoryWhenLoggedIn() {
        launch(null);
        // The account is made after a first launch; the second launch is the one that starts
        // signed in.
        register("alice");
        launch(null);
        await("directory", () -> top() instanceof ChatCategoriesFragment);
        assertEquals("alice", App.getInstance().GetLoginName());
    }

    @Test
    public void launchShowsPrivacyPageWhenConsentIsRequired() {
        launch(null);
        register("alice");
        // Consent is required only after registering, so only the relaunch meets it.
        Engine.requireConsent("http://localhost:8089/privacy");
        launch(null);
        await("privacy page", () -> top() instanceof PrivacyPolicyFragment);
    }

    /** J2: the application's start runs ComponentInitializer, which registers the network and screen listeners. */
    @Test
    public void applicationStartRegistersNetworkAndScreenListeners() {
        // No launch: the receivers come from the application's start, so the actions of every
        // registered receiver's filter are gathered.
        List<String> actions = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            w.getIntentFilter().actionsIterator().forEachRemaining(actions::add);
        assertTrue(actions.toString(), actions.contains(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(actions.toString(), actions.contains(Intent.ACTION_SCREEN_OFF));
        assertTrue(actions.toString(), actions.contains(Intent.ACTION_SCREEN_ON));
    }
}
