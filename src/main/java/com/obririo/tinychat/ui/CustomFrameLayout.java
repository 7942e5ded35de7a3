/*
 * Frame layout that can cap its measured size, swallow every touch, and hide the navigation bar
 * again when its window regains focus. The caps come from XML attributes, read by readAttributes
 * in the two attribute constructors, or from the setters. onMeasure rewrites the incoming measure
 * specs from the caps before passing them to FrameLayout. Touch blocking and navigation hiding are
 * plain flags that the setters toggle at any time.
 */
package com.obririo.tinychat.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obririo.tinychat.R;

/**
 * Custom subclass of FrameLayout implements some additional properties provided by customly attributes.
 * <p/>
 * <b>Attributes:</b>
 * <ul>
 * <li>maxWidth - defines maximum allowed width of the layout. When maxWidth is negative then actual maxWidth is layout width - abs(maxWidth).</li>
 * <li>maxHeigth - defines maximum allowed heigth of the layout. When maxHeight is negative then actual maxHeight is layout height - abs(maxHeight).</li>
 * </ul>
 */
public class CustomFrameLayout extends FrameLayout {

    /**
     * When true, dispatchTouchEvent consumes every event before this layout or any child can
     * handle it.
     */
    private boolean blockTouches = false;

    /**
     * A value of zero means no cap. Positive and negative values are applied in onMeasure.
     */
    private int maxWidth = 0;

    private int maxHeight = 0;

    /**
     * Read only in onWindowFocusChanged and set only through its setter. It defaults to false.
     */
    private boolean hideNavigationOnWindowFocusChanged;

    /**
     * This constructor reads no attributes, so both caps stay 0 (off) until the setters change
     * them.
     */
    public CustomFrameLayout(final Context context) {
        super(context);
    }

    public void hideNavigation() {
        // ORs the flag into the current flags, so any other system UI flags already set are kept.
        setSystemUiVisibility(getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (blockTouches) {
            // Returning true without calling super reports the event as handled, so nothing in
            // this view tree processes it.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = widthMeasureSpec;
        int height = heightMeasureSpec;
        // Example with an offered width of 1080 px: maxWidth 600 gives 600, maxWidth -200 gives
        // 880, and maxWidth -2000 gives -920, which is clamped to 0.
        if (maxWidth != 0) {
            int widthSize = MeasureSpec.getSize(width);
            if (maxWidth > 0) {
                widthSize = maxWidth < widthSize ? maxWidth : widthSize;
            } else {
                widthSize = Math.max(0, widthSize + maxWidth);
            }
            // Only the size changes and the parent's mode is kept. If the parent offers a size of
            // 0, a positive cap yields 0 and a negative cap clamps to 0.
            width = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.getMode(width));
        }
        if (maxHeight != 0) {
            int heightSize = MeasureSpec.getSize(height);
            if (maxHeight > 0) {
                heightSize = maxHeight < heightSize ? maxHeight : heightSize;
            } else {
                heightSize = Math.max(0, heightSize + maxHeight);
            }
            height = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.getMode(height));
        }
        super.onMeasure(width, height);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // hide the navigation bar again when the window regains focus.
        if (this.hideNavigationOnWindowFocusChanged && hasWindowFocus) {
            hideNavigation();
        }
    }

    public void setBlockTouches(final boolean blockTouches) {
        this.blockTouches = blockTouches;
    }

    public void setHideNavigationOnWindowFocusChanged(final boolean hideNavigationOnWindowFocusChanged) {
        this.hideNavigationOnWindowFocusChanged = hideNavigationOnWindowFocusChanged;
    }

    public void setMaxHeight(final int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(final int maxWidth) {
        this.maxWidth = maxWidth;
    }

    private void readAttributes(final Context context, final AttributeSet attrs) {
        // Each dimension is converted to whole pixels. A missing attribute yields 0, which leaves
        // that cap off, and a negative XML dimension stays negative, which selects the shrink
        // rule.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomFrameLayout);
        try {
            maxWidth = array.getDimensionPixelSize(R.styleable.CustomFrameLayout_maxWidth, 0);
            maxHeight = array.getDimensionPixelSize(R.styleable.CustomFrameLayout_maxHeight, 0);
        } finally {
            // The finally block returns the TypedArray to the system even if a read throws. It
            // must not be touched after recycle.
            array.recycle();
        }
    }

    public CustomFrameLayout(final Context context, final AttributeSet attrs) {
        // Passes 0 as defStyle, so no default style attribute is applied.
        super(context, attrs, 0);
        readAttributes(context, attrs);
    }

    public CustomFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }
}
