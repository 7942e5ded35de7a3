/*
 * Frame layout that paints a rounded bubble behind its children, with an optional tail at its
 * top-left or top-right corner. The shapes are rebuilt on every layout; the fill color is applied
 * on every draw.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obririo.tinychat.os.AppUtils;

public class MessageBubble extends FrameLayout {

    public enum TailDirection {
        LEFT,
        RIGHT;
    }

    private Paint paint;
    private RectF bounds;
    private Path tailPath;

    int color = Color.WHITE;
    boolean needTail = false;
    /**
     * Only read in initDrawing, so a change takes effect at the next layout.
     */
    TailDirection tailDirection = TailDirection.LEFT;

    public MessageBubble(Context context) {
        super(context);
    }

    public MessageBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs the measured size, so it runs from onLayout. The body is inset 5 dp on both sides to
     * leave space for the tail at the corner.
     */
    private void initDrawing() {
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        int h = getMeasuredHeight();
        int w = getMeasuredWidth();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(AppUtils.getColorResource(R.color.light));
        paint.setStyle(Paint.Style.FILL);

        int padding = AppUtils.dpToPxRound(5);
        bounds = new RectF();
        bounds.set(padding, 0, w - padding, h - 0);

        tailPath = getPath();
    }

    /**
     * The tail points are given as distances from the origin edge. For LEFT the origin is 0 and
     * the x values are used directly. For RIGHT the origin is the width and abs(width - d) mirrors
     * them; for example, width 300 and a 36 px offset give x 264.
     */
    private Path getPath() {
        int origin = 0;
        switch (tailDirection) {
            case RIGHT:
                origin = getMeasuredWidth();
                break;
        }

        Path path = new Path();
        // The points run across the top edge, down to the tail's tip 12 dp below, and curve back
        // up toward the origin edge.
        path.moveTo(Math.abs(origin - AppUtils.dpToPxRound(0.67f)), 0);
        path.lineTo(Math.abs(origin - AppUtils.dpToPxRound(12)), 0);
        path.lineTo(Math.abs(origin - AppUtils.dpToPxRound(5.33f)), AppUtils.dpToPxRound(12));
        path.lineTo(Math.abs(origin - AppUtils.dpToPxRound(5f)), AppUtils.dpToPxRound(8.67f));
        path.lineTo(Math.abs(origin - AppUtils.dpToPxRound(4.33f)), AppUtils.dpToPxRound(6.33f));
        path.lineTo(Math.abs(origin - AppUtils.dpToPxRound(3.33f)), AppUtils.dpToPxRound(4.33f));
        path.lineTo(Math.abs(origin - AppUtils.dpToPxRound(1.67f)), AppUtils.dpToPxRound(2.33f));
        path.lineTo(Math.abs(origin), AppUtils.dpToPxRound(0.67f));

        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The color is applied here rather than in initDrawing, so setColor is reflected on the
        // next draw without a new layout.
        paint.setColor(color);
        // Corners are rounded with a 6 dp radius.
        canvas.drawRoundRect(bounds, AppUtils.dpToPxRound(6), AppUtils.dpToPxRound(6), paint);
        if (needTail) canvas.drawPath(tailPath, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        initDrawing();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setNeedTail(boolean needTail) {
        this.needTail = needTail;
    }

    public void setTailDirection(TailDirection tailDirection) {
        this.tailDirection = tailDirection;
    }
}
