/*
 * A RecyclerView layout manager that places video tiles in one of two modes. In Linear mode the
 * tiles form one horizontally scrolling row. In Grid mode they fill a centred grid whose tile
 * sizes come from a VideoViewSizeInfo. The caller supplies that info through setSizeInfo and
 * setPreviousSizeInfo, and calculateSizeInfo computes it from the space and item count. onMeasure
 * chooses the mode and caps the height at the grid's total height. onLayoutChildren and
 * scrollHorizontallyBy both go through layoutVideos. layoutVideos detaches the current children
 * into attachedViews keyed by adapter position, refills through the linear fill or the grid, and
 * recycles whatever was not reused.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obririo.tinychat.os.AppUtils;

import java.util.HashMap;

import org.slf4j.LoggerFactory;

public class VideoLayoutManager extends RecyclerView.LayoutManager
{
    /**
     * Detached children keyed by adapter position for the current layout pass. The fill methods
     * remove each entry they reattach, so what remains is left over.
     */
    private SparseArray<View> attachedViews = new SparseArray<>();
    /**
     * Grid by default. Only onMeasure changes it, through updateLayoutDirection. It also decides
     * whether horizontal scrolling is allowed.
     */
    private LayoutDirection layoutDirection = LayoutDirection.Grid;
    /**
     * Null until setSizeInfo is called. Without it, onMeasure collapses the view to zero height
     * and onLayoutChildren lays nothing out.
     */
    VideoLayoutManager.VideoViewSizeInfo sizeInfo;
    VideoLayoutManager.VideoViewSizeInfo previousSizeInfo;

    static
    {
        LoggerFactory.getLogger(VideoLayoutManager.class);
    }

    /**
     * Read once, when the class is initialised, so the resource lookup must work by the time the
     * class is first used. It bounds the row and column searches in calculateSizeInfo.
     */
    private static final int maxVideoCount = AppUtils.getIntegerResource(R.integer.chat_room_video_list_max_count);

    public VideoLayoutManager() {
    }
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams()
    {
        return new VideoLayoutManager.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs)
    {
        return new VideoLayoutManager.LayoutParams(context, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp)
    {
        // Margin params are copied through the margin constructor so their margins survive the
        // conversion.
        return lp instanceof ViewGroup.MarginLayoutParams?new VideoLayoutManager.LayoutParams((ViewGroup.MarginLayoutParams)lp):new VideoLayoutManager.LayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp)
    {
        return lp instanceof VideoLayoutManager.LayoutParams;
    }

    @Override
    public boolean supportsPredictiveItemAnimations()
    {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // Found before the children are scrapped, because the linear fill anchors on it.
        View largestView = this.findLargestVisibleView();
        this.detachAndScrapAttachedViews(recycler);

        if(sizeInfo != null)
        {
            layoutVideos(recycler, state, largestView);
        }
    }

    public void setSizeInfo(VideoLayoutManager.VideoViewSizeInfo newSizeInfo)
    {
        this.sizeInfo = newSizeInfo;
    }

    public void setPreviousSizeInfo(VideoLayoutManager.VideoViewSizeInfo sizeInfo)
    {
        this.previousSizeInfo = sizeInfo;
    }

    /**
     * The measured height is the smaller of the offered size and sizeInfo.totalHeight. For
     * example, a 900 px offer with a 600 px grid measures 600. With no items or no sizeInfo, the
     * height is forced to exactly 0.
     */
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        if (this.getItemCount() != 0 && this.sizeInfo != null) {
            int widthMode = View.MeasureSpec.getMode(widthSpec);
            int heightMode = View.MeasureSpec.getMode(heightSpec);
            int widthSize = View.MeasureSpec.getSize(widthSpec);
            int heightSize = View.MeasureSpec.getSize(heightSpec);
            updateLayoutDirection(heightSize);

            int availableHeight = heightSize;
            if (heightSize > this.sizeInfo.totalHeight) {
                availableHeight = sizeInfo.totalHeight;
            }

            this.setMeasuredDimension(widthSize, availableHeight);
        } else {
            super.onMeasure(recycler, state, widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
        }
    }

    /**
     * Landscape is always Grid. In portrait, Grid needs both size infos to exist and the height to
     * exceed both item heights. Otherwise, including when previousSizeInfo is null, the tiles fall
     * back to a scrolling row.
     */
    private void updateLayoutDirection(int availableHeight) {
        if (AppUtils.isLandscape()) {
            this.layoutDirection = LayoutDirection.Grid;
        } else {
            boolean hasSpace = false;
            if (this.sizeInfo != null && this.previousSizeInfo != null) {
                hasSpace = availableHeight > this.sizeInfo.itemHeight && availableHeight > this.previousSizeInfo.itemHeight;
            }

            if (hasSpace) {
                this.layoutDirection = LayoutDirection.Grid;
            } else {
                this.layoutDirection = LayoutDirection.Linear;
            }

        }
    }

    /**
     * When called from onLayoutChildren, the children were already scrapped, so the map ends up
     * empty and every tile comes from the recycler. When called while scrolling, the current
     * children are reused in their offset positions.
     */
    private void layoutVideos(RecyclerView.Recycler recycler, RecyclerView.State state, View largestView) {
        this.attachedViews.clear();
        int itemCount = this.getChildCount();

        int itemPosition;
        for (int i = 0; i < itemCount; ++i) {
            View view = this.getChildAt(i);
            itemPosition = this.getPosition(view);
            this.attachedViews.put(itemPosition, view);
        }

        for (itemCount = 0; itemCount < this.attachedViews.size(); ++itemCount) {
            this.detachView(this.attachedViews.valueAt(itemCount));
        }

        if (this.layoutDirection == LayoutDirection.Linear) {
            this.fillLeft(largestView, recycler);
            this.fillRight(largestView, recycler);
        } else {
            this.layoutGridItems(recycler, state, this.attachedViews);
        }

        for (itemCount = 0; itemCount < this.attachedViews.size(); ++itemCount) {
            recycler.recycleView(this.attachedViews.valueAt(itemCount));
        }

    }

    /**
     * Visible area is each child's decorated rect clipped to this view's bounds. Areas are map
     * keys, so of two tiles with equal visible area the later child wins. Returns null when no
     * child is visible.
     */
    private View findLargestVisibleView() {
        View largestView = null;
        int childrenCount = this.getChildCount();
        HashMap<Integer, View> viewMap = new HashMap<>();
        Rect scrapBounds = new Rect(0, 0, this.getWidth(), this.getHeight());

        for (int i = 0; i < childrenCount; ++i) {
            View child = this.getChildAt(i);
            // A tile whose item has left the adapter has no position to anchor on.
            int position = this.getPosition(child);
            if (position < 0 || position >= this.getItemCount()) {
                continue;
            }
            int top = this.getDecoratedTop(child);
            int bottom = this.getDecoratedBottom(child);
            int left = this.getDecoratedLeft(child);
            int right = this.getDecoratedRight(child);
            Rect childRect = new Rect(left, top, right, bottom);
            if (childRect.intersect(scrapBounds)) {
                int viewSquare = childRect.width() * childRect.height();
                viewMap.put(viewSquare, child);
            }
        }

        if (viewMap.isEmpty()) {
            largestView = null;
        } else {
            Integer maxVisibleViewSquare = null;

            for(Integer key : viewMap.keySet()) {
                if (maxVisibleViewSquare == null) {
                    maxVisibleViewSquare = key;
                } else {
                    maxVisibleViewSquare = Math.max(maxVisibleViewSquare, key);
                }
            }

            largestView = viewMap.get(maxVisibleViewSquare);
        }

        return largestView;
    }

    /**
     * Lays tiles rightward, starting with the anchor tile itself at its current left edge, or at
     * position 0 and x = 0 with no anchor. Each new tile is the height divided by the height
     * factor wide: a height of 300 with a factor of 0.75 gives 400. The first tile whose right
     * edge passes the width is still placed, and then filling stops.
     */
    private void fillRight(View startView, RecyclerView.Recycler recycler) {
        int anchorLeft = 0;
        int anchorPosition = 0;
        if (startView != null) {
            anchorPosition = this.getPosition(startView);
            anchorLeft = this.getDecoratedLeft(startView);
        }

        boolean continueRight = true;
        int width = this.getWidth();
        int itemCount = this.getItemCount();
        int height = this.getHeight();
        int videoWidth = (int)((double)height / Double.parseDouble(AppUtils.getString(R.string.chat_room_video_height_factor)));
        int childWidth = View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY);
        int childHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        for (int position = anchorPosition; continueRight && position < itemCount; ++position) {
            View view = this.attachedViews.get(position);
            if (view == null) {
                view = recycler.getViewForPosition(position);
                this.addView(view);
                this.measureChildWithInsets(view, childWidth, childHeight);
                this.layoutDecorated(view, anchorLeft, 0, anchorLeft + videoWidth, this.getDecoratedMeasuredHeight(view));
            } else {
                this.attachView(view);
                this.attachedViews.remove(position);
            }

            anchorLeft = this.getDecoratedRight(view);
            // Filling stops after the first tile that ends past the right edge, so one partly
            // hidden tile is always laid out.
            continueRight = anchorLeft <= width;
        }

    }

    /**
     * Lays tiles leftward from the position before the anchor, each ending at the left edge of the
     * one before. Filling stops once a tile's left edge reaches 0 or less. With no anchor, the
     * loop starts at position -1 and adds nothing.
     */
    private void fillLeft(View startView, RecyclerView.Recycler recycler) {
        int anchorRight = 0;
        int anchorPosition = 0;
        if (startView != null) {
            anchorPosition = this.getPosition(startView);
            anchorRight = this.getDecoratedLeft(startView);
        }

        int height = this.getHeight();
        int videoWidth = (int)((double)height / Double.parseDouble(AppUtils.getString(R.string.chat_room_video_height_factor)));
        int childWidth = View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY);
        int childHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        boolean continueLeft = true;

        for (int position = anchorPosition - 1; continueLeft && position >= 0; --position) {
            View view = this.attachedViews.get(position);
            if (view == null) {
                view = recycler.getViewForPosition(position);
                // Index 0 keeps child order matching position order, which clampScrollAmount
                // relies on when it reads the first and last child.
                this.addView(view, 0);
                this.measureChildWithInsets(view, childWidth, childHeight);
                this.layoutDecorated(view, anchorRight - videoWidth, 0, anchorRight, this.getDecoratedMeasuredHeight(view));
            } else {
                this.attachView(view);
                this.attachedViews.remove(position);
            }

            anchorRight = this.getDecoratedLeft(view);
            continueLeft = anchorRight > 0;
        }

    }

    /**
     * Measures a child after taking off both its margins and the item-decoration insets computed
     * for it.
     */
    private void measureChildWithInsets(View child, int parentWidthSpec, int parentHeightSpec) {
        Rect insets = new Rect();
        this.calculateItemDecorationsForChild(child, insets);
        RecyclerView.LayoutParams wlp = (RecyclerView.LayoutParams)child.getLayoutParams();
        int adjustedWidthSpec = this.adjustMeasureSpec(parentWidthSpec, wlp.leftMargin + insets.left, wlp.rightMargin + insets.right);
        int adjustedHeightSpec = this.adjustMeasureSpec(parentHeightSpec, wlp.topMargin + insets.top, wlp.bottomMargin + insets.bottom);
        child.measure(adjustedWidthSpec, adjustedHeightSpec);
    }

    /**
     * Subtracts margins plus insets from AT_MOST and EXACTLY sizes;
     * UNSPECIFIED specs are returned unchanged. For example, EXACTLY 500 with 8 px on each side
     * becomes EXACTLY 484.
     */
    private int adjustMeasureSpec(int msDesc, int innerDim1, int innerDim2) {
        if (innerDim1 == 0 && innerDim2 == 0) {
            return msDesc;
        } else {
            int mode = View.MeasureSpec.getMode(msDesc);
            if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
                int msSize = View.MeasureSpec.getSize(msDesc) - innerDim1 - innerDim2;
                msDesc = View.MeasureSpec.makeMeasureSpec(msSize, mode);
            }

            return msDesc;
        }
    }

    /**
     * dx is limited only when the first or last adapter item, in the direction of travel, is
     * attached. Otherwise it passes through unchanged.
     */
    private int clampScrollAmount(int dx)
    {
        int childCount = getChildCount();
        int itemCount = this.getItemCount();
        if(dx < 0)
        {
            // The clamp is getDecoratedLeft of the first tile. For example, if that tile starts at
            // -30 and dx is -50, the scroll is cut to -30, so the tile stops flush with the left
            // edge.
            View firstChild = getChildAt(0);
            int firstItemPosition = getPosition(firstChild);
            if(firstItemPosition > 0) return dx;

            int leftClamp = getDecoratedLeft(firstChild);
            dx = Math.max(leftClamp, dx);
        }
        else if(dx > 0)
        {
            View lastChild = getChildAt(childCount - 1);
            int lastItemPosition = getPosition(lastChild);
            if(lastItemPosition < itemCount - 1) return dx;

            // If the last tile ends at 1100 in a 1080 px view, rightClamp is 20, so a dx of 50
            // becomes 20.
            int rightClamp = getDecoratedRight(lastChild) - getWidth();
            dx = Math.min(rightClamp, dx);
        }

        return dx;
    }

    @Override
    public boolean canScrollHorizontally()
    {
        return layoutDirection == LayoutDirection.Linear;
    }

    @Override
    public boolean canScrollVertically()
    {
        return false;
    }

    /**
     * Children are shifted by the clamped amount before the refill, so the fill anchors on the new
     * positions. The value returned tells RecyclerView how much was consumed.
     */
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        if (getChildCount() == 0 || dx == 0) {
            return 0;
        }

        int scrollX = clampScrollAmount(dx);
        offsetChildrenHorizontal(-scrollX);
        layoutVideos(recycler, state, findLargestVisibleView());

        return scrollX;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter,
                                 RecyclerView.Adapter newAdapter) {
        // Drops every view from the old adapter so none are reused for the new one.
        removeAllViews();
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {

        super.onItemsRemoved(recyclerView, positionStart, itemCount);

    }

    /**
     * Places tiles from the last adapter position backwards, starting at the bottom-right, so the
     * bottom row holds the remainder. Example: width 1080, 3 columns, 2 rows, 300 px tiles, 5
     * items. That gives sideOffset 90, remainingItems 1 and firstRowRight 840. The bottom row
     * spans 240 to 840 and the top row spans 90 to 990.
     */
    private int layoutGridItems(RecyclerView.Recycler recycler, RecyclerView.State state, SparseArray<View> attachedViews) {
        int width = this.getWidth();
        int bottom = this.getHeight();
        VideoViewSizeInfo sizeInfo = this.sizeInfo;
        if (AppUtils.isLandscape()) {
            // In landscape the grid is recomputed from the current size instead of using the size
            // info set by the caller.
            sizeInfo = this.computeCurrentSizeInfo();
        }

        int videoWidth = sizeInfo.itemWidth;
        int videoHeight = sizeInfo.itemHeight;
        int itemCount = this.getItemCount();
        int totalGridWidth = sizeInfo.columnCount * videoWidth;
        int sideOffset = 0;
        if (totalGridWidth < width) {
            sideOffset = AppUtils.ceilDivide(width - totalGridWidth, 2);
        }

        int expectedItems = sizeInfo.rowCount * sizeInfo.columnCount;
        int remainingItems = expectedItems - itemCount;
        // The first laid out row is the incomplete one and is centered
        int firstRowRight = width - (expectedItems > itemCount ? AppUtils.ceilDivide(remainingItems * videoWidth, 2) + sideOffset : sideOffset);
        // With more than one row, the gap between totalHeight and the view height is spread over
        // the row boundaries in portrait. For example, a 600 px total in 560 px with 2 rows gives
        // a gap of 40, so the two rows overlap by 40 px.
        int rowGap = 0;
        if (sizeInfo.rowCount > 1) {
            if(AppUtils.isLandscape()) {
                rowGap = (sizeInfo.totalHeight - bottom) / 2;
            }
            else {
                rowGap = (sizeInfo.totalHeight - bottom) / (sizeInfo.rowCount - 1);
            }
        }

        if(AppUtils.isLandscape()) {
            // In landscape, half the difference shifts the grid instead, centring it vertically.
            // With 40 px of slack, rowGap is -20 and the bottom row ends 20 px above the bottom
            // edge.
            bottom += rowGap;
            rowGap=0;
        }
        int columnsLeft = sizeInfo.columnCount;
        int rowsLeft = sizeInfo.rowCount;
        int right = firstRowRight;

        for (int position = itemCount - 1; position >= 0; --position) {
            if (columnsLeft == 0) {
                bottom -= videoHeight - rowGap;
                right = width - sideOffset;
                columnsLeft = sizeInfo.columnCount;
                --rowsLeft;
            }

            // Only on the first tile of the bottom row is the row shortened by remainingItems and
            // started at firstRowRight.
            if (columnsLeft == sizeInfo.columnCount && rowsLeft == sizeInfo.rowCount) {
                columnsLeft -= remainingItems;
                right = firstRowRight;
            }

            View view = attachedViews.get(position);
            if (view == null) {
                view = recycler.getViewForPosition(position);
                this.addView(view);
                // The tile's frame is recorded in its params only on the real layout pass, not
                // during pre-layout.
                if (!state.isPreLayout()) {
                    VideoLayoutManager.LayoutParams params = (LayoutParams)view.getLayoutParams();
                    params.right = right;
                    params.bottom = bottom;
                    params.itemWidth = videoWidth;
                    params.itemHeight = videoHeight;
                }

                view.measure(View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY));
                this.layoutDecorated(view, right - videoWidth, bottom - videoHeight, right, bottom);
            } else {
                this.attachView(view);
                attachedViews.remove(position);
            }


            right -= videoWidth;
            --columnsLeft;
        }

        for (int i = 0; i < attachedViews.size(); ++i) {
            recycler.recycleView(attachedViews.valueAt(i));
        }

        // Returns the top of the last placed row, adjusted by rowGap.
        return bottom - videoHeight + rowGap;
    }

    // Fits the items by column count, then by row count, and chooses between the two results
    public static VideoViewSizeInfo calculateSizeInfo(int availableHeight, int availableWidth, int itemCount) {
        // A zero or negative size or item count yields an all-zero info.
        if (availableHeight > 0 && availableWidth > 0 && itemCount > 0) {
            double heightFactor = Double.parseDouble(AppUtils.getString(R.string.chat_room_video_height_factor));
            int fitRows = 1;
            int fitCols = 1;

            do {
                int itemWidth = (int)((double)availableWidth / (double)fitCols);
                int itemHeight = (int)((double)itemWidth * heightFactor);

                // The column search takes the first column count whose rows, at full-width tiles,
                // fit the height.
                if (AppUtils.ceilDivide(itemCount, fitCols) * itemHeight <= availableHeight) {
                    int rowCount = AppUtils.ceilDivide(itemCount, fitCols);

                    do {
                        int verificationItemHeight = (int)((double)availableHeight / (double)fitRows);
                        int verificationItemWidth = (int)((double)verificationItemHeight / heightFactor);

                        // The row search takes the first row count whose columns, at full-height
                        // tiles, fit the width.
                        if (AppUtils.ceilDivide(itemCount, fitRows) * verificationItemWidth <= availableWidth) {
                            int verificationColumnCount = AppUtils.ceilDivide(itemCount, fitRows);
                            int itemCurrent = fitCols * rowCount;
                            int verificationItemCurrent = verificationColumnCount * fitRows;

                            // The column result is kept in any of these cases. Its tiles are at
                            // least as large and its slots stay within the limit. Or the row
                            // result's slots go past the limit. Or the column result has no empty
                            // slot. Or the row result has one. Otherwise the row result is
                            // returned.
                            if (itemWidth * itemHeight >= verificationItemWidth * verificationItemHeight && itemCurrent <= maxVideoCount
                                    || verificationItemCurrent > maxVideoCount
                                    || itemCurrent == itemCount
                                    || verificationItemCurrent != itemCount) {
                                return new VideoViewSizeInfo(itemWidth, itemHeight, fitCols, rowCount);
                            }

                            return new VideoViewSizeInfo(verificationItemWidth, verificationItemHeight, verificationColumnCount, fitRows);
                        }
                    } while (++fitRows <= maxVideoCount);

                    // Thrown when no count up to maxVideoCount fits, in either search.
                    throw new IllegalStateException("Can't fit all items.");
                }
            } while (++fitCols <= maxVideoCount);

            throw new IllegalStateException("Can't fit all items.");
        } else {
            return new VideoViewSizeInfo(0, 0, 0, 0);
        }
    }

    private VideoViewSizeInfo computeCurrentSizeInfo() {
        return calculateSizeInfo(this.getHeight(), this.getWidth(), this.getItemCount());
    }

    /**
     * Linear is the single scrolling row and Grid is the centred grid.
     */
    public enum LayoutDirection {
        Linear,
        Grid
    }

    /**
     * Carries the right and bottom edges and the size assigned to each grid tile.
     */
    public static class LayoutParams extends RecyclerView.LayoutParams {
        public int right;
        public int bottom;
        public int itemWidth;
        public int itemHeight;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Immutable sizing for a grid. totalHeight is itemHeight times rowCount, for example 249 x 1 =
     * 249.
     */
    public static final class VideoViewSizeInfo {
        public final int itemWidth;
        public final int itemHeight;
        public final int columnCount;
        public final int rowCount;
        public final int totalHeight;

        public VideoViewSizeInfo(int itemWidth, int itemHeight, int columnCount, int rowCount) {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
            this.columnCount = columnCount;
            this.rowCount = rowCount;
            this.totalHeight = itemHeight * rowCount;
        }
    }
}
