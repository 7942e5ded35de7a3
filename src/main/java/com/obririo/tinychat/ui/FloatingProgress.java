/*
 * Shows one shared circular spinner overlay on top of a parent, using reference counting. Each
 * acquire returns a new id; the first active id attaches the view, or cancels a pending hide, and
 * plays a drop-in animation. Releasing the last id plays a lift-out animation that removes the
 * view at its end. The show and hide animators are kept in fields so each can cancel the other
 * when acquire and release alternate quickly.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashSet;

public class FloatingProgress extends ViewGroup {
    private Paint paint;
    private ProgressBar spinner;
    /**
     * Counter for ids; each acquire increments it first, so ids start at 1 and are never reused.
     */
    private long lastId = 0;

    /**
     * Ids acquired and not yet released; the overlay is shown while this set is non-empty.
     */
    private HashSet<Long> activeIds;
    private ViewGroup parent;
    private ViewGroup.MarginLayoutParams layoutParams;

    private AnimatorSet showAnimator;
    /**
     * Non-null while a hide animation is running; acquire uses this to tell "still attached,
     * cancel the hide" apart from "not attached, add the view".
     */
    private AnimatorSet hideAnimator;

    final static OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    final static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    public static class Builder {
        int color = Color.WHITE;
        int size = 0;

        private MarginLayoutParams layoutParams;
        private final ViewGroup parent;

        /**
         * Creates square size×size params centered horizontally. Only RelativeLayout and
         * FrameLayout parents are handled; for any other parent type the params stay null.
         */
        public Builder(ViewGroup parent) {
            float density = parent.getResources().getDisplayMetrics().density;
            size = parent.getResources().getDimensionPixelSize(R.dimen.progress_cycle_background_size);

            if (parent instanceof RelativeLayout) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                this.layoutParams = layoutParams;
            } else if (parent instanceof FrameLayout) {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                this.layoutParams = layoutParams;
            }
            this.parent = parent;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public FloatingProgress build() {
            FloatingProgress fp = new FloatingProgress(parent, layoutParams);
            fp.setup(color);
            return fp;
        }
    }

    public FloatingProgress(ViewGroup parent, ViewGroup.MarginLayoutParams layoutParams) {
        super(parent.getContext());

        this.layoutParams = layoutParams;
        this.parent = parent;
        activeIds = new HashSet<>();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setClickable(false);

        float cx = getWidth() / 2;
        float cy = getHeight() / 2;
        // Example: a width of 100 gives a radius of about 38.5, leaving room around the circle for
        // the shadow.
        float radius = (float) (getWidth() / 2.6);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centers the spinner by offsetting it by half the size difference. The view is square, so
        // both offsets are equal; for example, 48 and 24 give an offset of 12 and bounds 12..36.
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.progress_cycle_size);
        l = (getWidth() - size) / 2;
        t = (getHeight() - size) / 2;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            child.layout(t, l, getWidth() - t, getWidth() - l);
        }
    }

    /**
     * Must run before the first draw, because onDraw uses paint and this is where it is created;
     * the Builder calls it in build.
     */
    public void setup(int color) {
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(10f, 0.0f, 3.5f, Color.argb(100, 0, 0, 0));

        spinner = new ProgressBar(getContext(),null, android.R.attr.progressBarStyleSmall);
        addView(spinner);

        invalidate();
    }

    public long acquire() {
        long id = ++lastId;
        activeIds.add(id);

        // Only the transition from zero to one active id shows the overlay; nested acquires just
        // return their id.
        if (activeIds.size() != 1) return id;

        if (hideAnimator != null) {
            // Cancelling makes the hide listener clear hideAnimator in onAnimationCancel before
            // onAnimationEnd runs, so the end handler skips removeView and the view stays
            // attached.
            hideAnimator.cancel();
        } else {
            parent.addView(this, parent.getChildCount(), layoutParams);
            bringToFront();
        }

        // Animates the absolute y from -100 to 50 px with overshoot, together with the fade-in,
        // over 200 ms.
        ObjectAnimator popUp = ObjectAnimator.ofFloat(this, "y", -100, 50);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
        showAnimator = new AnimatorSet();
        showAnimator.playTogether(popUp, fadeIn);
        showAnimator.setInterpolator(overshootInterpolator);
        showAnimator.setDuration(200);
        showAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        showAnimator.start();
        return id;
    }

    public void release(long id) {
        // Unknown or already released ids are ignored, so releasing twice has no effect.
        if (!activeIds.contains(id)) return;
        activeIds.remove(id);

        // The overlay is hidden only after the last active id is released.
        if (activeIds.size() != 0) return;

        if (showAnimator != null) {
            showAnimator.cancel();
        }

        // Reverses the show motion over 100 ms, accelerating out from y 50 to -100 while fading.
        ObjectAnimator pushUp = ObjectAnimator.ofFloat(this, "y", 50, -100);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
        hideAnimator = new AnimatorSet();
        hideAnimator.playTogether(pushUp, fadeOut);
        hideAnimator.setInterpolator(accelerateInterpolator);
        hideAnimator.setDuration(100);
        final FloatingProgress self = this;
        hideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The view is removed only when the hide ran to completion; after a cancel,
                // hideAnimator is already null.
                if (hideAnimator != null) {
                    parent.removeView(self);
                    hideAnimator = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                hideAnimator = null;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        hideAnimator.start();
    }
}
