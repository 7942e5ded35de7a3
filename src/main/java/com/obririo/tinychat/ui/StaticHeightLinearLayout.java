/*
 * Freezes its own height after the first measure: it swaps in layout params of MATCH_PARENT width
 * and the height just measured, then tells the optional listener.
 */
package com.obririo.tinychat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class StaticHeightLinearLayout extends LinearLayout {

    public interface OnLayoutFixListener {
        void onLayoutFixed();
    }

    /**
     * Only the first onMeasure pins the height, so a listener set after that is never called.
     */
    private boolean fixPending = true;

    private OnLayoutFixListener layoutFixListener;

    public StaticHeightLinearLayout(Context context){
        super(context);
    }

    public StaticHeightLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public StaticHeightLinearLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    private void fixHeight(){
        // These are new params, so earlier margins or weight are not carried over.
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, getMeasuredHeight());
        setLayoutParams(layoutParams);
        if (layoutFixListener != null){
            layoutFixListener.onLayoutFixed();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (fixPending){
            fixHeight();
            fixPending = false;
        }
    }

    public void setOnLayoutFixListener(OnLayoutFixListener listener){
        this.layoutFixListener = listener;
    }

}
