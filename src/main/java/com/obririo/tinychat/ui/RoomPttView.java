/*
 * Push-to-talk button that turns a held touch into a pressed state and releases it when the finger
 * lifts. It inflates its layout on construction and attaches a touch listener to the press area. A
 * press becomes a hold only after a 100 ms check, if the finger has neither moved past the slop
 * nor is moving fast. Each change of the pressed state is reported through the Handler, which
 * setHandler must supply before the first hold, and swaps which of the two images is visible.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.ThreadPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoomPttView extends FrameLayout {

    private static final Logger logger = LoggerFactory.getLogger(RoomPttView.class);

    private ImageView normalImage;
    private ImageView pressedImage;
    private ViewGroup pttArea;
    private Handler handler;
    /**
     * Current push-to-talk state; updateImageVisibility shows the pressed image only while it is
     * true.
     */
    private boolean pushToTalkPressed;



    public RoomPttView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public RoomPttView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RoomPttView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    public void setHandler(Handler handler) {
        // Rejects null through checkState, because setPushToTalkPressed calls the handler without
        // checking it.
        AppUtils.checkState(handler != null);
        this.handler = handler;
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.part_room_ptt_view, this);
        pttArea = AppUtils.findView(root, R.id.room_ptt_area);
        normalImage = AppUtils.findView(root, R.id.room_ptt_img_normal);
        pressedImage = AppUtils.findView(root, R.id.room_ptt_img_pressed);

        pushToTalkPressed = false;
        setupTouchListener();
    }

    private void updateImageVisibility() {
        if (pushToTalkPressed) {
            normalImage.setVisibility(INVISIBLE);
            pressedImage.setVisibility(VISIBLE);
        } else {
            normalImage.setVisibility(VISIBLE);
            pressedImage.setVisibility(INVISIBLE);
        }
    }

    private void setupTouchListener() {
        pttArea.setOnTouchListener(new PushToTalkTouchListener());
    }

    private void setPushToTalkPressed(boolean pushToTalkPressed) {
        // The handler fires only on an actual change and before the field takes the new value;
        // repeating the same state only refreshes the images.
        if (this.pushToTalkPressed != pushToTalkPressed) {
            handler.onPushToTalkChanged();
        }

        this.pushToTalkPressed = pushToTalkPressed;
        updateImageVisibility();
    }

    private class PushToTalkTouchListener implements OnTouchListener {
        private VelocityTracker velocityTracker;
        /**
         * pendingHold means a press is waiting for its 100 ms check, and holding means the check
         * passed and push-to-talk is on; reset clears both.
         */
        private boolean pendingHold;
        private boolean holding;
        private PointF downPoint;
        private PointF lastPoint;
        private final int touchSlop;
        private final int maxFlingVelocity;

        public PushToTalkTouchListener() {
            Context context = getContext();
            ViewConfiguration vc = ViewConfiguration.get(context);
            // Twice the system touch slop: a pending press is dropped once the finger moves
            // farther than that from its down point.
            touchSlop = vc.getScaledTouchSlop() * 2;
            maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        }

        private float distanceBetween(PointF a, PointF b) {
            // Euclidean distance; from (0, 0) to (30, 40) it is 50 pixels.
            return (float) Math.sqrt(Math.pow(a.x - b.x, 2.0) + Math.pow(a.y - b.y, 2.0));
        }

        private void onHoldTimeout() {
            // A press already dropped by movement, speed or release does nothing here.
            if (!pendingHold) {
                return;
            }

            // Velocity is in pixels per second (1000 ms units) and capped at the device's maximum
            // fling speed; a magnitude over 300 counts as a swipe, so x 180 and y 240, giving
            // exactly 300, still count as a hold.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            float velocity = PointF.length(velocityTracker.getXVelocity(),
                    velocityTracker.getYVelocity());

            if (velocity > 300.f) {
                pendingHold = false;
                return;
            }

            holding = true;
            setPushToTalkPressed(true);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The tracker is obtained lazily because reset recycles it at the end of each gesture.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }

            velocityTracker.addMovement(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        pttArea.drawableHotspotChanged(event.getX(), event.getY());
                    }
                    pttArea.setPressed(true);

                    // Another down during a pending or active hold only updates the pressed look
                    // and keeps the first press's state.
                    if (holding || pendingHold) {
                        break;
                    }

                    final PointF pressPoint = downPoint = new PointF(event.getX(), event.getY());
                    pendingHold = true;

                    // The check belongs to this press: a later press has its own downPoint.
                    ThreadPool.runOnUiThreadDelayed(() -> { if (downPoint == pressPoint) onHoldTimeout(); }, 100L);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (pendingHold) {
                        lastPoint = new PointF(event.getX(), event.getY());
                        float distance = distanceBetween(downPoint, lastPoint);
                        if (distance > touchSlop) {
                            pendingHold = false;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pttArea.setPressed(false);
                    if (holding) {
                        holding = false;
                        setPushToTalkPressed(false);
                    }

                    reset();
                    break;
            }

            // Returning true consumes every event, so the area keeps receiving the rest of the
            // gesture.
            return true;
        }

        private void reset() {
            pendingHold = false;
            downPoint = null;
            lastPoint = null;
            holding = false;
            if (velocityTracker != null) {
                // A recycled tracker must not be used again, so the field is nulled and the next
                // touch obtains a fresh one.
                velocityTracker.recycle();
            }
            velocityTracker = null;
        }
    }

    public interface Handler {
        void onPushToTalkChanged();
    }
}
