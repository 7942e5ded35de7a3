package com.obririo.tinychat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import air.com.tinychat.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchShowsSignInMenuWhenLoggedOut() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(top), top instanceof SignInMenuFragment);
    }
}
