/*
 * Combines two inputs into one paused flag. SCREEN_ON and SCREEN_OFF broadcasts set screenOff
 * through onReceive, and the activity lifecycle sets activityPaused through pause and resume.
 * Every input ends in update, which recomputes the flag and raises the pause-state event only when
 * it changes. register resets all three flags, so a pause made before it is forgotten.
 */
package com.obririo.tinychat.os;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obririo.tinychat.TinychatApplication;

/**
 * The app counts as paused while its activity is paused or the screen is off. The pause-state
 * event is raised on the main thread, and only when that combined state flips.
 */
public class ScreenReceiver extends BroadcastReceiver {
    private static final Event.Source pauseStateChangedSource = new Event.Source();

    /**
     * The one registered instance, kept so that a later register can unregister it.
     */
    private static ScreenReceiver receiver;
    /**
     * These flags are unsynchronized; their writers are the receiver and the activity callbacks,
     * which all run on the main thread.
     */
    private static boolean screenOff;
    private static boolean activityPaused;
    private static boolean paused;

    /**
     * Parameter of the pause-state event.
     */
    public static class PauseStateChangedEvent {
        public final boolean isPaused;

        public PauseStateChangedEvent(boolean isPaused) {
            this.isPaused = isPaused;
        }
    }

    /**
     * Registers for SCREEN_ON and SCREEN_OFF with the application context and starts from the
     * not-paused state. Called once per application start; a second call replaces the first
     * receiver.
     */
    public static void register() {
        Context context = TinychatApplication.applicationContext;
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // registered with an earlier application context
            }
        }
        // Starting as not paused assumes the screen is on. Screen broadcasts are not sticky, so
        // the real screen state arrives only with the next broadcast.
        screenOff = false;
        activityPaused = false;
        paused = false;
        receiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // System broadcasts still reach a receiver that is not exported.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action leaves screenOff as it was, and update then raises nothing.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOff = true;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOff = false;
        }
        update();
    }

    /**
     * Called from the activity's onPause.
     */
    public static void pause() {
        activityPaused = true;
        update();
    }

    /**
     * Called from the activity's onResume. With the screen still off the app stays paused.
     */
    public static void resume() {
        activityPaused = false;
        update();
    }

    private static void update() {
        // Example: the activity pauses with the screen on, giving true and one event. The screen
        // then goes off and the flag stays true, so there is no second event. resume with the
        // screen still off keeps true. SCREEN_ON then gives false and raises the event.
        boolean nowPaused = activityPaused || screenOff;
        if (nowPaused == paused) {
            return;
        }
        paused = nowPaused;
        pauseStateChangedSource.raise(null, new PauseStateChangedEvent(nowPaused));
    }

    public static Event getPauseStateChangedEvent() {
        return pauseStateChangedSource.event;
    }
}
