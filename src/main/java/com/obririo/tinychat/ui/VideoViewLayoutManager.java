/*
 * Lays out the video tiles of a RecyclerView as centred grids. Tiles whose VideoView reports
 * selected form a grid at the top, and the others form a second grid below it. Each layout pass
 * rebuilds the selected positions from the adapter's video list and sizes each group with
 * computeItemSize, which keeps whichever of a column-driven or row-driven arrangement gives the
 * larger tile. It then places the group row by row, carrying the vertical offset from the first
 * grid into the second. When the manager is shorter than half of getMaxVideoAreaSize, each group
 * goes on a single row instead.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obririo.tinychat.adapters.VideoViewAdapter;
import com.obririo.tinychat.os.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoViewLayoutManager extends RecyclerView.LayoutManager {

	private VideoViewAdapter adapter;
    private boolean useMaxSize;

    /**
     * Adapter positions whose VideoView is selected, in ascending order. The list is rebuilt at
     * the start of every onLayoutChildren.
     */
    private List<Integer> selectedPositions;

    static private class ItemStandardSizeLayoutInfo {
		public int itemWidth;
		public int itemHeight;
		public int columns;
		public int rows;
	}

    /**
     * useMaxSize picks the resource and is false unless set. layoutItems compares the manager's
     * height with half of this value to choose the one-row layout.
     */
    public int getMaxVideoAreaSize() {

        if (useMaxSize) {
            return AppUtils.getDimensionPixelSize(R.dimen.video_area_max_size);
        } else {
            return AppUtils.getDimensionPixelSize(R.dimen.video_area_min_size);
        }
    }

	public static class LayoutParams extends RecyclerView.LayoutParams {

        public int left;
        public int top;
        public int width;
        public int height;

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

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
		return new LayoutParams(context, attrs);
	}

	@Override
	public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
		return layoutParams instanceof ViewGroup.MarginLayoutParams ? new LayoutParams((ViewGroup.MarginLayoutParams) layoutParams) : new LayoutParams(layoutParams);
	}

	/**
	 * Because only this subclass is accepted, RecyclerView converts other params through
	 * generateLayoutParams, and the casts in layoutItems hold.
	 */
	@Override
	public boolean checkLayoutParams(RecyclerView.LayoutParams layoutParams) {
		return layoutParams instanceof LayoutParams;
	}

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsRemoved(recyclerView, positionStart, itemCount);

        // Only positionStart is dropped from the cached list. indexOf boxes the int and so
        // searches for the value, while remove(int) then removes by index.
        unselectPosition(positionStart);
    }

    @Override
	public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
		// The new adapter must be a VideoViewAdapter, because collectSelectedPositions reads its
		// video list.
		removeAllViews();
		adapter = (VideoViewAdapter) newAdapter;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// An adapter set before this layout manager reaches it only here.
		adapter = (VideoViewAdapter) view.getAdapter();
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

        collectSelectedPositions();

		if (getItemCount() == 0) {
			detachAndScrapAttachedViews(recycler);
			return;
		}

		// During pre-layout with nothing on screen there is nothing to animate from, so the pass
		// ends here.
		if (getChildCount() == 0 && state.isPreLayout()) {
			return;
		}

		detachAndScrapAttachedViews(recycler);

		int offsetY = 0;

		// Children still attached at this point are stored by child index, and layoutItems looks
		// them up by adapter position.
		SparseArray<View> detachedChildren = detachChildrenToArray();

        if (hasSelection()) {
            offsetY = layoutItems(recycler, state, detachedChildren, true, offsetY);

            // When every item is selected the second grid would be empty, so it is skipped.
            if (selectedPositions.size() == getItemCount()) {
                return;
            }
        }

        layoutItems(recycler, state, detachedChildren, false, offsetY);
	}

	private int layoutItems(RecyclerView.Recycler recycler, RecyclerView.State state,
			SparseArray<View> detachedChildren, boolean topVideo, int offsetY) {

		int availableWidth = getAvailableWidth();

        ItemStandardSizeLayoutInfo sizeInfo = computeItemSize(topVideo, offsetY);

		int leftBorder = 0;

        int itemWidth = sizeInfo.itemWidth;
		int itemHeight = sizeInfo.itemHeight;

        int itemCount = getItemCount();
        int selectedCount = selectedPositions.size();
        // The number of items in this group: the selected ones for the top grid, the others for
        // the bottom grid.
        int topItems = topVideo ? selectedCount : itemCount - selectedCount;

        int totalChildrenWidth = (sizeInfo.columns * itemWidth);

        if (totalChildrenWidth < availableWidth) {

            // Centres the grid: with 1000 px available and 3 columns of 300 px, the left border is
            // ceil(100 / 2) = 50. For 5 items in 2 rows of 3, the one empty cell adds ceil(300 /
            // 2) = 150 to the start of the last row.
            leftBorder = ceilDiv(availableWidth - totalChildrenWidth, 2);
        }

        // the last row may be incomplete; its items get shifted by half of the empty space
        int waste = ((sizeInfo.rows * sizeInfo.columns) - topItems) > 0 ?
                ceilDiv(((sizeInfo.rows * sizeInfo.columns) - topItems) * itemWidth, 2) : 0;

        // In the one-row branch, columns and rows are ignored, and each item of the group is
        // placed left to right at offsetY.
        if (getHeight() < (getMaxVideoAreaSize() / 2)) {
            // one row layout

            for (int i = 0; i < itemCount; i++) {

                if (topVideo) {
                    if (!selectedPositions.contains(i)) {
                        continue;
                    }
                } else {
                    if (selectedPositions.contains(i)) { continue; }
                }

                View view = detachedChildren.get(i);

                if (view == null) {
                    // the item was not attached, request it from recycler.
                    view = recycler.getViewForPosition(i);
                    addView(view);

                    if (!state.isPreLayout()) {
                        LayoutParams lp = (LayoutParams) view.getLayoutParams();

                        lp.left = leftBorder;
                        lp.top = offsetY;

                        lp.width = itemWidth;
                        lp.height = itemHeight;
                    }

                    view.measure(
                            View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY)
                    );

                    layoutDecorated(view, leftBorder, offsetY, leftBorder + itemWidth, offsetY + itemHeight);

                } else {
                    // no need to layout it. Just re-attach
                    attachView(view);

                    // also remove from detached array. The adapter wants it to keep it alive
                    detachedChildren.remove(i);
                }

                leftBorder += itemWidth;
            }
        } else {

            // Each new row restarts from the centred border. The move to a new row happens only
            // when an item meets a full row, so offsetY ends at the top of the last row.
            int rowStart = leftBorder;
            int row = 0, column = 0;

            // two or more rows layout

            for (int i = 0; i < itemCount; i++) {

                if (topVideo) {
                    if (!selectedPositions.contains(i)) {
                        continue;
                    }
                } else {
                    if (selectedPositions.contains(i)) { continue; }
                }

                if (column == sizeInfo.columns) {
                    row += 1;
                    column = 0;
                    offsetY += itemHeight;
                    leftBorder = rowStart;
                }

                // centre the items of the last row
                if (column == 0) {
                    if (row == sizeInfo.rows - 1) {
                        leftBorder += waste;
                    }
                }

                View view = detachedChildren.get(i);

                if (view == null) {
                    // the item was not attached, request it from recycler.

                    view = recycler.getViewForPosition(i);
                    addView(view);

                    if (!state.isPreLayout()) {
                        LayoutParams lp = (LayoutParams) view.getLayoutParams();

                        lp.left = leftBorder;
                        lp.top = offsetY;

                        lp.width = itemWidth;
                        lp.height = itemHeight;
                    }

                    view.measure(
                            View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY)
                    );

                    layoutDecorated(view, leftBorder, offsetY, leftBorder + itemWidth, offsetY + itemHeight);
                } else {
                    // no need to layout it. Just re-attach
                    attachView(view);

                    // also remove from detached array. The adapter wants it to keep it alive
                    detachedChildren.remove(i);
                }

                leftBorder += itemWidth;
                column += 1;
            }
        }

		// remove the rest of detached children. The adapter doesn't want to keep them

		for (int i = 0; i < detachedChildren.size(); i++) {
			// Views still in the array were not reused in this pass, so they go back to the
			// recycler.
			recycler.recycleView(detachedChildren.valueAt(i));
		}

		// Adds the last row's height, so the returned value is the bottom of this grid and the top
		// of the next one.
		offsetY += itemHeight;

		return offsetY;
	}

	/**
	 * Integer ceiling for non-negative a and positive b, e.g. ceilDiv(5, 2) = 3 and ceilDiv(4, 2)
	 * = 2.
	 */
	private int ceilDiv(int a, int b) {
		int result = a / b;
		if (a % b != 0) {
			result += 1;
		}
		return result;
	}

	@Override
	public int scrollHorizontallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
		// Clamps the request, moves the children by the negative of the clamped value through
		// offsetChildrenVertical, and reports that value as consumed.
		int delta = clampScrollDelta(dy);
		offsetChildrenVertical(-delta);
		return delta;
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		return true;
	}

	@Override
	public boolean canScrollHorizontally() {
		return true;
	}

	@Override
	public boolean canScrollVertically() {
		return false;
	}

    private void collectSelectedPositions() {

        selectedPositions = new ArrayList<>();

        for (int i = 0; i < adapter.getItemCount(); i++) {

            VideoView videoView = adapter.getVideos().get(i);

            if (videoView != null && videoView.getSelected()) {
                selectedPositions.add(i);
            }
        }
    }

    private SparseArray<View> detachChildrenToArray() {

		int childCount = getChildCount();

		SparseArray<View> detachedChildren = new SparseArray<>(childCount);

		if (childCount != 0) {

			for (int i = 0; i < childCount; i++) {

				View child = getChildAt(i);
				detachedChildren.put(i, child);
				detachView(child);
			}
		}

		return detachedChildren;
	}

	private int getAvailableWidth() {
		return getWidth() - getPaddingRight() - getPaddingLeft();
	}

	private int getAvailableHeight() {
		return getHeight() - getPaddingBottom() - getPaddingTop();
	}

    private boolean hasSelection() {
        return selectedPositions != null && selectedPositions.size() > 0;
    }

    private void unselectPosition(int position) {

        int index = selectedPositions.indexOf(position);

        if (index > -1) {
            selectedPositions.remove(index);
        }
    }

	private ItemStandardSizeLayoutInfo computeItemSize(boolean topVideos, int topHeight) {

		int itemWidth;
		int itemHeight;
		int columns, rows = 1;

		// The maximum tile count bounds both the column and the row search. The aspect ratio is
		// height over width, parsed from a string resource, so a non-numeric value throws
		// NumberFormatException.
		int maxItemsInLayout = AppUtils.getIntegerResource(R.integer.chat_room_video_list_max_count);
        double itemAspectRatio = Double.parseDouble(AppUtils.getString(R.string.chat_room_video_height_factor));

        int itemCount = getItemCount();
        int selectedCount = selectedPositions.size();
        int topItems = topVideos ? selectedCount : itemCount - selectedCount;

		int maxWidth = getAvailableWidth();
		int maxHeight = getAvailableHeight() - topHeight;

		// too little height left: fall back to a fixed size
		if (maxHeight < 200) {
			maxWidth = 7000;
			maxHeight = 200;
		}

        // cool if all selected videos will fit on one row but nice to have at least 80% of max allowed height
        if (topVideos && selectedPositions.size() < getItemCount()) {
            // The top grid gets a share of the height equal to the selected fraction of all items,
            // but never below 80%. With 1 of 4 selected, 0.25 is raised to 0.8, so 1000 px becomes
            // 800 px.
            float percentage = ((float)selectedPositions.size() / (float)getItemCount());

            if (percentage < 0.8) {
                // 80 %
                percentage = 0.8f;
            }

            maxHeight = (int) Math.round(((float) maxHeight * percentage));
        }

		// Finds the fewest columns whose width-driven tiles fit the height, then the fewest rows
		// whose height-driven tiles fit the width, and keeps the larger tile. Example: 4 items,
		// 1000x800 px, ratio 0.75. Two columns give 500x375 tiles needing 750 px; three rows give
		// 354x266 tiles needing 708 px. 187500 beats 94164, so the result is 2 columns by 2 rows
		// of 500x375.
		for (columns = 1; columns <= maxItemsInLayout; columns += 1) {

			itemWidth = (int) ((double) maxWidth / (double) columns);
            itemHeight = (int) ((double) itemWidth * itemAspectRatio);

			int requiredHeight = ceilDiv(topItems, columns) * itemHeight;

			// Both fit checks are strict, so a grid that exactly fills the space is rejected. Only
			// the first column count that fits is tried; if no row count then fits, the method
			// throws.
			if (requiredHeight < maxHeight) {

				// get arrangement with greatest width
				for (rows = 1; rows <= maxItemsInLayout; rows += 1) {

					int testingItemHeight = (int) ((double) maxHeight / (double) rows);
                    int testingItemWidth = (int) ((double) testingItemHeight / itemAspectRatio);

					int testingRequiredWidth = ceilDiv(topItems, rows) * testingItemWidth;

					if (testingRequiredWidth < maxWidth) {

						// Item was successfully measured

						ItemStandardSizeLayoutInfo sizeInfo = new ItemStandardSizeLayoutInfo();

						if (itemWidth * itemHeight > testingItemWidth * testingItemHeight) {
							// get the arrangement with higher area
							sizeInfo.itemWidth = itemWidth;
							sizeInfo.itemHeight = itemHeight;
							sizeInfo.columns = columns;
                            // The other dimension is recomputed from the item count, so it
                            // reflects the real grid rather than the loop bound.
                            sizeInfo.rows = ceilDiv(topItems, columns);
						} else {
							// get the arrangement with higher  area
							sizeInfo.itemWidth = testingItemWidth;
							sizeInfo.itemHeight = testingItemHeight;
							sizeInfo.rows = rows;
                            sizeInfo.columns = ceilDiv(topItems, rows);
						}

						return sizeInfo;
					}
				}

				throw new IllegalStateException("Can't fit all items.");
			}
		}

		throw new IllegalStateException("Can't fit all items.");
	}

	private int clampScrollDelta(int delta) {

		int childCount = getChildCount();
		int itemCount = getItemCount();

		// With no children, or content no taller than getHeight(), no scrolling happens.
		if (childCount == 0) {
			return 0;
		}

		View firstChild = getChildAt(0);
		View lastChild = getChildAt(childCount - 1);

		// Measures the span from the first child's left edge to the last child's right edge, in
		// child order, and compares it with the manager's height.
		int totalHeight = getDecoratedRight(lastChild) - getDecoratedLeft(firstChild);

		if (totalHeight <= getHeight()) {
			return 0;
		}

		if (delta < 0) {
			firstChild = getChildAt(0);
			if (getPosition(firstChild) <= 0) {
				int viewOffset = getDecoratedTop(firstChild);
				// Scrolling back stops at the first item's top: with its top at -120, a request of
				// -300 becomes -120.
				delta = Math.max(viewOffset, delta);
			}
		} else if (delta > 0) {
			lastChild = getChildAt(childCount - 1);
			if (getPosition(lastChild) >= itemCount - 1) {
				int viewOffset = getDecoratedBottom(lastChild);
				// Scrolling forward stops when the last item's bottom reaches the bottom edge:
				// bottom 1200, height 1000 and a request of 300 give 200.
				delta = Math.min(viewOffset - getHeight(), delta);
			}
		} else {
			delta = 0;
		}

		return delta;
	}
}
