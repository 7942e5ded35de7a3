/*
 * Drawer layout that, while a drawer is open, hides the sideways part of mostly vertical drags
 * from DrawerLayout's intercept logic. On each down it records the point and picks a TouchMode.
 * Once a move passes the slop, the drag's angle decides whether later events get their x pinned to
 * the down x. Altered events are passed as copies and recycled after the superclass reads them,
 * and the gesture state clears on up or cancel and once the superclass intercepts.
 */
package com.obririo.tinychat.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.drawerlayout.widget.DrawerLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoomUsersDrawerLayout extends DrawerLayout {
    private static final Logger logger = LoggerFactory.getLogger(RoomUsersDrawerLayout.class);
    /**
     * 0.9 times the system touch slop; a move must pass it before the drag's direction is judged.
     */
    private final float touchSlop;
    private TouchMode touchMode;
    private PointF downPoint;

    public RoomUsersDrawerLayout(Context context) {
        this(context, null);
    }

    public RoomUsersDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoomUsersDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 0.9f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final MotionEvent original = event;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            downPoint = null;
            touchMode = null;
        } else if (action == MotionEvent.ACTION_DOWN || downPoint == null) {
            // any event without a recorded down point starts a new gesture
            downPoint = new PointF(event.getX(), event.getY());

            boolean drawerOpen =
                    isDrawerOpen(Gravity.RIGHT) || isDrawerOpen(Gravity.LEFT);
            // With no drawer open at the down event, the gesture is left as it is (NoChange) for
            // its whole length.
            touchMode = drawerOpen ? TouchMode.Decide : TouchMode.NoChange;
        } else if (action == MotionEvent.ACTION_MOVE
                && (touchMode == TouchMode.Decide || touchMode == TouchMode.Change)) {
            PointF currentPoint = new PointF(event.getX(), event.getY());
            if (touchMode == TouchMode.Decide) {
                PointF delta = new PointF(currentPoint.x - downPoint.x, currentPoint.y - downPoint.y);
                double distance = delta.x * delta.x + delta.y * delta.y;
                if (distance > touchSlop * touchSlop
                        || Math.abs(delta.x) > touchSlop
                        || Math.abs(delta.y) > touchSlop) {
                    double angle = Math.toRadians(45.);
                    float slope = (float) Math.tan(angle);
                    // The ratio |dy| / |dx| is compared with tan 45° = 1: a move of (5, 20) gives
                    // 4 and becomes Change, (20, 5) gives 0.25 and becomes NoChange, and a zero dx
                    // divides to infinity and counts as steep.
                    float dslope = Math.abs(delta.y) / Math.abs(delta.x);
                    touchMode =
                            (dslope > slope) ? TouchMode.Change : TouchMode.NoChange;
                }
            }

            // mostly vertical drags are pinned to the down point's x so the drawer does not follow them
            if (touchMode == TouchMode.Change) {
                currentPoint.x = downPoint.x;
            }

            // In Decide the copy keeps the real point; in Change it carries the pinned x.
            if (touchMode == TouchMode.Decide || touchMode == TouchMode.Change) {
                event = MotionEvent.obtain(event);
                event.setLocation(currentPoint.x, currentPoint.y);
            }
        }

        boolean res = super.onInterceptTouchEvent(event);
        // A copy made above goes back to the pool once the superclass has read it.
        if (event != original) {
            event.recycle();
        }
        if (res) {
            // Once the superclass intercepts, later events of the gesture pass through unaltered.
            touchMode = TouchMode.NoChange;
        }
        return res;
    }

    /**
     * Decide means a drawer is open and the direction is not yet judged, Change means a steep drag
     * with x pinned, and NoChange means events pass as they are.
     */
    private enum TouchMode {
        Decide,
        Change,
        NoChange,
    }
}
