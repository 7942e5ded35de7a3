/*
 * Floating action button behavior that slides the button toward the bottom while content scrolls
 * down and back to its origin while it scrolls up. It accepts vertical nested scrolls, records in
 * scrollDirection the last direction it animated, and resets that to idle when the nested scroll
 * stops.
 */
package com.obririo.tinychat.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obririo.tinychat.os.AppUtils;

@SuppressWarnings("unused")
public class RoomListButtonBehavior extends FloatingActionButton.Behavior {

    private static final int SCROLL_IDLE = 0;
    private static final int SCROLL_DOWN = 1;
    private static final int SCROLL_UP = -1;
    /**
     * Holds the direction whose animation was last started in the current nested scroll, so a run
     * of steps in one direction starts only one animation.
     */
    private int scrollDirection = SCROLL_IDLE;

    /**
     * The Context and AttributeSet constructor lets CoordinatorLayout create the behavior from a
     * layout attribute; both arguments are ignored.
     */
    @SuppressWarnings("unused")
    public RoomListButtonBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       final FloatingActionButton child,
                                       View directTargetChild,
                                       View target,
                                       int nestedScrollAxes) {
        // A vertical axis is accepted outright; any other axis falls back to the superclass
        // decision.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout,
                                      final FloatingActionButton child,
                                      View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
        // Resetting to idle lets the next scroll animate again, even in the same direction as
        // before.
        scrollDirection = SCROLL_IDLE;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
                                     FloatingActionButton child,
                                     View target,
                                     int dx,
                                     int dy,
                                     int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child,
                target, dx, dy, consumed);
        ObjectAnimator animator = null;
        // SCROLL_DOWN is the state after the slide-to-bottom animation. A dy of 0 changes nothing.
        if (dy > 0) {
            // Pre-scroll steps with dy of 12, 8 and 5 start a single slide-to-bottom, since only
            // the first finds the state not yet SCROLL_DOWN.
            if (scrollDirection != SCROLL_DOWN) {
                animator = AppUtils.anim.createSlideToBottom(child);
                scrollDirection = SCROLL_DOWN;
            }
        } else if (dy < 0) {
            if (scrollDirection != SCROLL_UP) {
                animator = AppUtils.anim.createSlideToOrigin(child);
                scrollDirection = SCROLL_UP;
            }
        }

        if (animator != null) {
            animator.start();
        }
    }
}
