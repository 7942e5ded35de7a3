/*
 * Base RecyclerView adapter that reorders rows with platform drag and drop; subclasses supply the
 * data move and the lookup from stable id to position. A ViewHolder starts the drag with a
 * DragInfo as its local state. The adapter, registered as the RecyclerView's drag listener, marks
 * that item as dragged. Once item animations settle, it asks onItemMove to move the item under the
 * pointer. It also scrolls when the pointer nears the top or bottom edge. Drag events, scroll
 * callbacks and animator callbacks all share draggedId, dragInfo, lastTouchPoint and pendingPoint,
 * and the end of a drag resets them and rebinds the item.
 */
package com.obririo.tinychat.adapters;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> implements View.OnDragListener, RecyclerView.OnItemTouchListener {

    /**
     * Two density-independent pixels per auto-scroll step; at density 3.0 that is 6 px.
     */
    private final int scrollStep = (int)(Resources.getSystem().getDisplayMetrics().density * 2);

    private DragInfo dragInfo;
    /**
     * Held weakly, so the adapter does not keep the RecyclerView reachable.
     */
    private final WeakReference<RecyclerView> recyclerRef;
    /**
     * Stable id of the item being dragged, or NO_ID when no drag is running. Subclasses read it
     * through getDraggedId, and the start and end of a drag rebind that item so it can be drawn
     * accordingly.
     */
    private long draggedId = RecyclerView.NO_ID;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The latest drag point waiting for item animations to finish. Non-null means a move is
     * already queued.
     */
    private PointF pendingPoint = null;

    /**
     * shadowTouchPoint and shadowSize define the auto-scroll edge zones used in scrollIfNearEdge.
     */
    private static final class DragInfo {
        long itemId;
        Point shadowSize, shadowTouchPoint;
    }

    private final PointF originPoint = new PointF();
    private final PointF lastTouchPoint = new PointF();
    private final Point touchPoint = new Point();
    /**
     * Updated by scrollListener; continueAutoScroll scrolls only while this is idle.
     */
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Each scroll posts another edge check with the last drag point. While the scroll
            // state stays idle and the point stays in an edge zone, scrolling keeps going in
            // scrollStep steps without needing new drag events. Posting runs the check after the
            // current scroll callback has returned.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    continueAutoScroll(recyclerView);
                }
            });
        }
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // When a fling or touch scroll settles, edge scrolling resumes from the last drag
            // point.
            scrollState = newState;
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                continueAutoScroll(recyclerView);
            }
        }
    };

    /**
     * Registers itself on the recycler as drag, scroll and item-touch listener;
     * setOnScrollListener replaces any scroll listener set earlier. Stable ids are required,
     * because drags track items by id through findViewHolderForItemId and getPositionForId.
     */
    public DragSortAdapter(RecyclerView recycler) {
        recyclerRef = new WeakReference<>(recycler);
        recyclerRef.get().setOnDragListener(this);
        recyclerRef.get().setOnScrollListener(scrollListener);
        recyclerRef.get().addOnItemTouchListener(this);
        setHasStableIds(true);
    }

    @Override
    public boolean onDrag(final View view, DragEvent dragEvent) {
        // Drags not started through this adapter's ViewHolder, or events delivered to another
        // view, are declined.
        if (view != recyclerRef.get() || !(dragEvent.getLocalState() instanceof DragInfo)) {
            return false;
        }

        final RecyclerView recyclerView = (RecyclerView)view;
        final DragInfo dragInfo = (DragInfo)dragEvent.getLocalState();
        final long itemId = dragInfo.itemId;

        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED: {
                // Rebinding the dragged row lets the subclass draw it differently while
                // getDraggedId matches its id.
                draggedId = itemId;
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(itemId);
                notifyItemChanged(holder.getPosition());
                break;
            }
            case DragEvent.ACTION_DRAG_LOCATION: {
                final float x = dragEvent.getX();
                final float y = dragEvent.getY();

                int dragedPosition = getPositionForId(itemId);
                int targetPosition = -1;

                //find view under the touch
                View targetView = recyclerView.findChildViewUnder(dragEvent.getX(), dragEvent.getY());
                if (targetView != null) {
                    targetPosition = recyclerView.getChildViewHolder(targetView).getPosition();
                }

                if (targetPosition >= 0 && dragedPosition != targetPosition) {
                    RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();

                    // The first location over a new target creates pendingPoint and registers one
                    // animator listener. Later events only overwrite its coordinates, so the
                    // single queued move uses the newest point.
                    boolean firstTimePending = true;
                    if (pendingPoint == null) {
                        pendingPoint = new PointF();
                    } else {
                        firstTimePending = false;
                    }
                    pendingPoint.x = x;
                    pendingPoint.y = y;
                    if(firstTimePending) {
                        // move the item once running animations are done, using the latest pending point
                        animator.isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                            @Override
                            public void onAnimationsFinished() {
                                // An edge scroll in the meantime sets pendingPoint to null, which
                                // cancels this move.
                                if (pendingPoint == null) {
                                    return;
                                }
                                // Positions are looked up again here, because earlier moves may
                                // have changed them while the animations ran.
                                int dragedPosition = getPositionForId(itemId);
                                //find view under the touch
                                View targetView = recyclerView.findChildViewUnder(pendingPoint.x, pendingPoint.y);
                                if (targetView != null) {
                                    int targetPosition = recyclerView.getChildViewHolder(targetView).getPosition();
                                    if (onItemMove(dragedPosition, targetPosition)) {
                                        // After a move that involves position 0, the list scrolls
                                        // so that the first row is shown.
                                        if (dragedPosition == 0 || targetPosition == 0) {
                                            recyclerView.scrollToPosition(0);
                                        }
                                        // onItemMove must already have reordered the data;
                                        // notifyItemMoved only animates the change, and runs only
                                        // when onItemMove returned true.
                                        notifyItemMoved(dragedPosition, targetPosition);
                                    }
                                }
                                pendingPoint = null;
                            }
                        });
                    }
                }

                // Registers scrollListener again on every location event, replacing any other
                // scroll listener set in the meantime.
                recyclerView.setOnScrollListener(scrollListener);

                // continueAutoScroll uses this point and DragInfo between drag events.
                lastTouchPoint.set(x, y);
                this.dragInfo = dragInfo;
                scrollIfNearEdge(recyclerView, x, y, dragInfo);
                break;
            }
            case DragEvent.ACTION_DROP: {
                // onDrop is an empty hook for subclasses. The platform still sends
                // ACTION_DRAG_ENDED afterwards, so the cleanup below runs whether or not a drop
                // happened.
                onDrop();
                break;
            }
            case DragEvent.ACTION_DRAG_ENDED: {
                draggedId = RecyclerView.NO_ID;

                // Zeroing lastTouchPoint and clearing dragInfo stops continueAutoScroll, which
                // treats (0,0) as having no drag point.
                originPoint.set(0, 0);
                lastTouchPoint.set(0, 0);
                this.dragInfo = null;

                recyclerView.getItemAnimator().isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                    @Override
                    public void onAnimationsFinished() {
                        int newPosition = getPositionForId(itemId);

                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(itemId);
                        // If the holder still sits at an old position, the rebind waits for the
                        // next frame and another round of animations, so it reaches the item's new
                        // position. Otherwise the item is rebound at once, now that draggedId is
                        // NO_ID.
                        if (holder != null && holder.getPosition() != newPosition) {
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.getItemAnimator().isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
                                        @Override
                                        public void onAnimationsFinished() {
                                            DragSortAdapter.this.notifyItemChanged(getPositionForId(itemId));
                                        }
                                    });
                                }
                            });
                        } else {
                            notifyItemChanged(getPositionForId(itemId));
                        }
                    }
                });
                break;
            }
            default: {
                break;
            }
        }
        // Returning true, including for ACTION_DRAG_STARTED, keeps the view receiving the rest of
        // this drag's events.
        return true;
    }

    public long getDraggedId() {
        return draggedId;
    }

    /**
     * Called with current adapter positions. It should return true only after moving the data, so
     * the adapter can notify the move.
     */
    public abstract boolean onItemMove(int dragedPosition, int targetPosition);
    public void onDrop(){};
    /**
     * Must map a stable id to its current adapter position.
     */
    public abstract int getPositionForId(long itemId);

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Records the touch point and returns false, so touches still reach the list and its
        // children.
        touchPoint.set((int)motionEvent.getX(), (int)motionEvent.getY());
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    /**
     * Resumes edge scrolling only when no other scroll is in progress and a drag point is known.
     */
    private void continueAutoScroll(RecyclerView recyclerView) {
        if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        if (!lastTouchPoint.equals(0, 0) && dragInfo != null) {
            scrollIfNearEdge(recyclerView, lastTouchPoint.x, lastTouchPoint.y, dragInfo);
        }
    }

    /**
     * The top zone is everything above shadowTouchPoint.y. The bottom zone is as tall as
     * shadowSize.y minus shadowTouchPoint.y. For example, with a height of 1000, shadowTouchPoint.y
     * of 80 and shadowSize.y of 200, it covers y > 880.
     * Scrolling clears queued handler work and any pending move.
     */
    private void scrollIfNearEdge(RecyclerView recyclerView, float x, float y, DragInfo dragInfo) {
        if (recyclerView.canScrollVertically(-1) && y < dragInfo.shadowTouchPoint.y) {
            handler.removeCallbacksAndMessages(null);
            pendingPoint = null;
            recyclerView.scrollBy(0, -scrollStep);
        } else if (recyclerView.canScrollVertically(1) && y > recyclerView.getHeight() - (dragInfo.shadowSize.y - dragInfo.shadowTouchPoint.y)) {
            handler.removeCallbacksAndMessages(null);
            pendingPoint = null;
            recyclerView.scrollBy(0, scrollStep);
        }
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
        }

        /**
         * Starts dragging this row, with the row itself as the shadow. The shadow's size and touch
         * point become the DragInfo's shadowSize and shadowTouchPoint.
         */
        public final boolean startDrag() {
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(itemView);
            DragInfo dragInfo = new DragInfo();
            dragInfo.itemId = getItemId();
            dragInfo.shadowSize = new Point();
            dragInfo.shadowTouchPoint = new Point();
            // The default DragShadowBuilder reports the item view's size and its centre as the
            // touch point, so each edge zone is half a row tall.
            shadowBuilder.onProvideShadowMetrics(dragInfo.shadowSize, dragInfo.shadowTouchPoint);
            // The DragInfo is passed as local state, which onDrag requires before it handles any
            // event. The call returns false if the system could not start the drag.
            return itemView.startDrag(null, shadowBuilder, dragInfo, 0);
        }
    }
}
