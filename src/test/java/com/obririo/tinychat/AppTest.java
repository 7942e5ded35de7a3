package com.obririo.tinychat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.obririo.tinychat.activities.MainActivity;
import com.obririo.tinychat.standin.Engine;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import air.com.tinychat.mobile.R;

/** Base of the tests that run the app: a fresh engine, the launch, and waiting for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;

    @Before
    public void resetEngine() {
        Engine.reset();
    }

    /** Launches MainActivity as the launcher does, or with the given intent, and lets it settle. */
    protected MainActivity launch(Intent intent) {
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the app's background threads have had time to post their results. */
    protected static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds; fails after twenty seconds. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    /** The screen on top: the popup container's fragment when there is one, else the main container's. */
    protected Fragment top() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container_popup);
        return f != null ? f : activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
