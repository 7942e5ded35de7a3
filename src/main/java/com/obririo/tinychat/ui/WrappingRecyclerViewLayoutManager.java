/*
 * Measures a RecyclerView so that it wraps its items. onMeasure calls measureChild for each
 * adapter position in turn. measureChild takes the item view from the recycler, measures it
 * against the parent's padding, and writes its size plus margins and decoration insets into the
 * shared childSize buffer. It then hands the view back to the recycler. onMeasure totals those
 * sizes and uses them for each dimension whose spec is not EXACTLY.
 */
package com.obririo.tinychat.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrappingRecyclerViewLayoutManager extends LinearLayoutManager {

    /**
     * Scratch buffer reused for every item: index 0 holds the decorated width and index 1 the
     * decorated height of the most recently measured child.
     */
    private int[] childSize = new int[2];

    protected WrappingRecyclerViewLayoutManager() {
        // Passes no context; the one-argument LinearLayoutManager constructor sets vertical
        // orientation, which getOrientation() reports until it is changed.
        super(null);
    }

    // Sizes the list to the sum of its items along the orientation unless the size is exact
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        // When getOrientation() equals HORIZONTAL, item widths add up and the height is the first item's alone.
        // Otherwise heights add up and the width is the first item's. With zero iterations both
        // stay 0.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, 0), View.MeasureSpec.makeMeasureSpec(i, 0), childSize);
            if (getOrientation() == RecyclerView.HORIZONTAL) {
                width = width + childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }
            } else {
                height = height + childSize[1];
                if (i == 0) {
                    width = childSize[0];
                }
            }
        }
        // An AT_MOST or UNSPECIFIED spec takes the summed size even above its limit; for example,
        // vertical items 40, 50 and 60 px tall give a height of 150 under AT_MOST 100.
        if (widthMode != View.MeasureSpec.EXACTLY) {
            widthSize = width;
        }
        if (heightMode != View.MeasureSpec.EXACTLY) {
            heightSize = height;
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {
        View child = recycler.getViewForPosition(position);
        if (child != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
            child.measure(childWidthSpec, childHeightSpec);
            Rect decorated = new Rect();
            calculateItemDecorationsForChild(child, decorated);
            // Example: a measured width of 100 with margins of 8 and 8 and decoration insets of 4
            // and 4 gives 124. If getViewForPosition returned null, the buffer would keep the
            // previous child's values.
            dimensions[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin + decorated.left + decorated.right;
            dimensions[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin + decorated.bottom + decorated.top;
            recycler.recycleView(child);
        }
    }
}
