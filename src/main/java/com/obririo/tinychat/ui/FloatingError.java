/*
 * Shows a floating error bubble with a downward-pointing tail above an anchor view. The Builder
 * adds the bubble to a parent and waits for one global layout, so that the anchor's and the
 * bubble's heights are known. It then slides the bubble up from below the anchor while fading it
 * in, and bounces it down to rest above the anchor. After that, each layout pass calls updateY,
 * which reads the anchor's screen position again so the bubble follows it. Losing focus dismisses
 * the bubble and removes it from its parent.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Box;

public class FloatingError extends ViewGroup {

    public enum Direction {
        NORTH,
        SOUTH,
        EAST,
        WEST
    }

    /**
     * Height and width of the tail triangle in pixels. It is reserved below the body in both the
     * measured height and the drawn bounds.
     */
    private final static int tailSize = AppUtils.dpToPxRound(14);

    private String message;
    private TextView messageView;
    private Paint paint;
    private Path tailPath;
    private Rect bounds;
    /**
     * Stays null until the entrance animation ends, so layouts during the animation do not fight
     * the animator over Y.
     */
    private AppUtils.Func<Integer> yProvider;
    /**
     * Guards dismiss so that repeated focus losses or calls remove the view only once.
     */
    private boolean dismissed = false;

    public static class Builder {
        ViewGroup parent;
        Context context;
        View anchor;
        String message;

        public Builder(Context context, ViewGroup parent, View anchor, String message) {
            this.context = context;
            this.parent = parent;
            this.anchor = anchor;
            this.message = message;
        }

        /**
         * Adds the bubble at full parent width, centered at the top, and returns it at once; the
         * positioning and animation run later, on the first global layout after it is added.
         */
        public FloatingError show() {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

            final FloatingError error = new FloatingError(context, message, layoutParams);

            parent.addView(error);
            parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removes itself first so the animation starts only once, not on every later
                    // layout of the parent.
                    parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    final Box<Integer> y = new Box<>();
                    final Box<Integer> overY = new Box<>();
                    final Box<Integer> startY = new Box<>();

                    // Computes the target Y values from the anchor's current screen position. With
                    // true it sets all three; with false it refreshes only startY, which is the
                    // resting position used after the animation.
                    final AppUtils.Action1<Boolean> setter = (underAnchor) -> {
                        int[] pos = new int[2];
                        anchor.getLocationOnScreen(pos);
                        if (underAnchor) {
                            y.value = pos[1] + anchor.getHeight();
                            overY.value = pos[1] - (anchor.getHeight() / 2) - (error.getHeight() * 2);
                        }
                        startY.value = pos[1] - ((anchor.getHeight() / 2)) - error.getHeight();
                    };
                    // Example: anchor top at 800, anchor height 100, bubble height 60 gives y =
                    // 900, overY = 800 - 50 - 120 = 630 and startY = 800 - 50 - 60 = 690.
                    setter.accept(true);

                    ObjectAnimator popup = ObjectAnimator.ofFloat(error, View.Y, y.value, overY.value);
                    popup.setDuration(400);
                    ObjectAnimator pushUnder = ObjectAnimator.ofFloat(error, View.Y, overY.value, startY.value);
                    pushUnder.setInterpolator(new BounceInterpolator());
                    pushUnder.setDuration(250);

                    // Fade in animator
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(error, View.ALPHA, 0, 1);
                    alpha.setDuration(400);

                    AnimatorSet animatorSet = new AnimatorSet();
                    // The popup (400 ms, running together with the fade) goes first, and the 250
                    // ms bounce starts only after it; in the example the bubble moves 900 to 630,
                    // then 630 to 690.
                    animatorSet.play(pushUnder).after(popup);
                    animatorSet.play(popup).with(alpha);

                    animatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // From now on each onLayout calls this provider, so the bubble is
                            // moved to stay above the anchor whenever the anchor's position
                            // changes.
                            error.yProvider = () -> {
                                setter.accept(false);
                                return startY.value;
                            };
                            error.updateY();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    animatorSet.start();

                    // Focus is needed so that the focus-change listener in setup can dismiss the
                    // bubble once focus moves elsewhere.
                    error.requestFocus();
                }
            });
            return error;
        }
    }

    public FloatingError(Context context, String message, FrameLayout.LayoutParams layoutParams) {
        super(context);

        this.message = message;
        setLayoutParams(layoutParams);
        setup();
    }

    private void setup() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Any loss of focus dismisses the bubble; this is the only dismissal trigger wired up
        // here.
        setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                dismiss();
            }
        });

        int leftRightPadding = 50;
        int topBottomPadding = 30;
        // Padding is in raw pixels; the right side gets 20 px more than the left.
        setPadding(leftRightPadding, topBottomPadding, leftRightPadding + 20, topBottomPadding);

        messageView = new TextView(getContext());
        messageView.setTextSize(12);
        messageView.setTextColor(AppUtils.getColorResource(R.color.light));
        messageView.setText(message);
        addView(messageView);
    }

    /**
     * Runs on every layout, because the body rectangle and the tail position depend on the
     * measured size.
     */
    private void initDrawing() {
        setWillNotDraw(false);
        // A software layer is used so the paint's shadow layer is drawn on the rectangle.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        int h = getMeasuredHeight();
        int w = getMeasuredWidth();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(AppUtils.getColorResource(R.color.third));
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(10f, 0.0f, 0.7f, AppUtils.getColorResource(R.color.shadow));

        // Example: if w is 300 and tailSize is 42, the tail spans x 129 to 171 at y = h - 42, with
        // its tip at (150, h - 21), centered under the body.
        tailPath = createTailPath(new Point(w / 2 - tailSize / 2, h - tailSize), tailSize, Direction.SOUTH);
        bounds = new Rect();
        // Insets the body by 2 px on three sides and stops it tailSize above the bottom, leaving
        // room for the tail.
        bounds.set(2, 2, w - 2, h - tailSize);
    }

    private void updateY() {
        // Does nothing until the entrance animation has installed a provider.
        if (yProvider == null) return;
        int y = yProvider.get();
        // Compares whole pixels and skips setY when nothing changed, since this runs on every
        // layout.
        if (y != (int) getY()) setY(y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(bounds, paint);

        // Clear the shadow layer to avoid drawing shadow on triangle
        paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);
        canvas.drawPath(tailPath, paint);
        // Restored for the body of the next draw, which may come without a new layout.
        paint.setShadowLayer(10f, 0.0f, 0.7f, AppUtils.getColorResource(R.color.shadow));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places the children left to right and wraps to a new row when a child would cross the
        // right padding. Each row is as tall as its tallest child, and rows are 10 px apart.
        final int count = getChildCount();
        int rowSpacing = 10;

        // Current placement position and the available width.
        int leftPos = getPaddingLeft();
        int topPos = getPaddingTop();
        int width = r - l;

        int childHeight = 0;
        // Stores the largest height of the current line.
        int rowHeight = 0;

        // Place each child
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                // Ensure that the maximum height is used.
                rowHeight = Math.max(childHeight, rowHeight);

                // Check if the child will actually fit...
                if (leftPos + childWidth + getPaddingRight() > width) {
                    // It will not, so start a new line
                    leftPos = getPaddingLeft();
                    // The row is advanced by the previous row's height before rowHeight is reset
                    // to the new child's height.
                    topPos += rowHeight + rowSpacing;
                    rowHeight = childHeight;
                }

                // Actually place the view.
                child.layout(leftPos, topPos, leftPos + childWidth, topPos + childHeight);

                // Children on the same row are separated by 2 px.
                leftPos += childWidth + 2;
            }
        }

        // Rebuilds the drawing shapes for the new size before the next draw.
        initDrawing();

        // Moves the bubble to follow the anchor on each layout once the animation has ended.
        updateY();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // An exact width is limited to 70% of the given size.
        int parentMode = MeasureSpec.getMode(widthMeasureSpec);
        // Example: an exact width of 1080 becomes 756 (70%); other modes keep the given spec.
        if (parentMode == MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (widthSize * 0.7), MeasureSpec.EXACTLY);
        }

        int desiredWidth = 100;

        int topPos = getPaddingTop();
        int leftPos = getPaddingLeft();

        int rowSpacing = 10;
        int childHeight = 0;
        // Stores the largest height of the current row.
        int rowHeight = 0;

        // Measure all the children
        desiredWidth = resolveSize(desiredWidth, widthMeasureSpec);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                // Let the child measure
                child.measure(ViewGroup.getChildMeasureSpec(widthMeasureSpec,
                        getPaddingLeft() + getPaddingRight(),
                        child.getLayoutParams().width), ViewGroup.getChildMeasureSpec(heightMeasureSpec,
                        getPaddingTop() + getPaddingBottom(), child
                                .getLayoutParams().height));

                int childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                // See if it fits on the current row
                rowHeight = Math.max(childHeight, rowHeight);
                // Uses the same wrapping rule as onLayout, so the measured height matches where
                // the children are placed.
                if (leftPos + childWidth + getPaddingRight() > desiredWidth) {
                    // It will not fit, so start a new row
                    topPos += rowHeight + rowSpacing;
                    leftPos = getPaddingLeft();
                    rowHeight = childHeight;
                }
                leftPos += childWidth + 2;
            }
        }

        // The height adds the padding, the tail and one extra row spacing to the rows' total,
        // resolved against the height spec.
        setMeasuredDimension(desiredWidth,
                resolveSize(topPos + rowHeight + getPaddingBottom() + tailSize + rowSpacing, heightMeasureSpec));
    }

    /**
     * Builds an open triangle from anchor to point1 along the base, then to point2 at the tip;
     * filling it closes the shape. NORTH tips are size away and SOUTH tips size/2 away. A null
     * direction leaves point1 null and throws NullPointerException.
     */
    public static Path createTailPath(Point anchor, int size, Direction direction) {
        Point point1 = null;
        Point point2 = null;

        if (direction == Direction.NORTH) {
            point1 = new Point(anchor.x + size, anchor.y);
            point2 = new Point(anchor.x + size / 2, anchor.y - size);
        }
        else if (direction == Direction.SOUTH) {
            point1 = new Point(anchor.x + size, anchor.y);
            point2 = new Point(anchor.x + size / 2, anchor.y + size / 2);
        }
        else if (direction == Direction.EAST) {
            point1 = new Point(anchor.x, anchor.y + size);
            point2 = new Point(anchor.x - size, anchor.y + size / 2);
        }
        else if (direction == Direction.WEST) {
            point1 = new Point(anchor.x, anchor.y + size);
            point2 = new Point(anchor.x + size, anchor.y + size / 2);
        }

        Path path = new Path();
        path.moveTo(anchor.x, anchor.y);
        path.lineTo(point1.x, point1.y);
        path.lineTo(point2.x, point2.y);

        return path;
    }

    /**
     * Safe to call more than once; only the first call detaches the view, and only when the cast
     * parent is non-null.
     */
    public void dismiss() {
        if (dismissed) return;
        dismissed = true;

        ViewGroup parent = AppUtils.castIfInstance(ViewGroup.class, getParent());
        if (parent != null) parent.removeView(this);
    }
}
