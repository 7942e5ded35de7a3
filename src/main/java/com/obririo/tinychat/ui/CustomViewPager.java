/*
 * View pager whose touch swiping can be switched off. When swipeable is false it neither
 * intercepts nor handles touches, so gestures go to the pages and paging happens only from code.
 * The flag comes from the swipeable XML attribute (default true) or from the setter.
 */
package com.obririo.tinychat.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.obririo.tinychat.R;

public class CustomViewPager extends ViewPager {

    private boolean swipeable;

    /**
     * When created from code the flag starts false, so swiping is off until setSwipeable(true) is
     * called.
     */
    public CustomViewPager(final Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (swipeable) {
            return super.onInterceptTouchEvent(ev);
        }
        // Returning false never steals the gesture from child views.
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (swipeable) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setSwipeable(final boolean swipeable) {
        this.swipeable = swipeable;
    }

    public CustomViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // parse xml attributes.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomViewPager);
        try {
            this.swipeable = array.getBoolean(R.styleable.CustomViewPager_swipeable, true);
        } finally {
            array.recycle();
        }
    }
}
