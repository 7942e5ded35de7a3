package com.obririo.tinychat;

import static org.junit.Assert.assertTrue;

import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launchShowsSignInMenuWhenLoggedOut() {
        launch(null);
        assertTrue(String.valueOf(top()), top() instanceof SignInMenuFragment);
    }
}
