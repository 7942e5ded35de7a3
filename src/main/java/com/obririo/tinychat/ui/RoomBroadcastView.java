/*
 * Shows a chat room's video area: a YouTube placeholder holding the selected video and a
 * RecyclerView grid of unselected videos, set up by bind(), which has to run before
 * registerListeners, measuring or touch handling. In portrait its height is kept between
 * collapsedHeight and expandedHeight, both recomputed from the content width, layoutState and
 * whether a YouTube or selected video is shown. Vertical drags resize it directly, and on release
 * it animates to one bound through the "layoutHeight" property. The swipe listener installed by
 * bind() steps layoutState between 0 and 2 after each animation, which changes those bounds. In
 * landscape touches are not intercepted and the visible children split the width equally. Video
 * list and YouTube events call refreshVideo, which updates visibility and the adapter and moves
 * the selected video into the placeholder.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.VelocityTrackerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obririo.tinychat.adapters.VideoViewAdapter;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.bll.VideoViewManager;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;

import java.lang.ref.WeakReference;

public class RoomBroadcastView extends FrameLayout {

    /**
     * getRaw* gives screen coordinates, which do not shift as this view resizes during a drag.
     */
    private int lastRawY, lastRawX;

    /**
     * All three stay -1 until the first portrait measure; measuredWidth is the width without
     * horizontal padding and is the reference width for both height bounds.
     */
    private int measuredWidth = -1;
    private int collapsedHeight = -1;
    private int expandedHeight = -1;
    /**
     * Parsed once per instance from a string resource; width times this factor gives the YouTube
     * area height.
     */
    private final double heightFactor = Double.parseDouble(AppUtils.getString(R.string.chat_room_video_height_factor));

    private VelocityTracker velocityTracker = null;
    private int touchSlop;
    /**
     * Twice the platform minimum fling speed; a release faster than this picks the bound by
     * direction alone.
     */
    private float flingVelocity;
    /**
     * Set when onInterceptTouchEvent takes over a vertical move and cleared on up or cancel.
     */
    private boolean dragging;
    // swipe step between 0 and 2, changed by the swipe listener set in bind()
    private int layoutState = 2;

    /**
     * bind() installs a listener that steps layoutState, so calling setOnSwipeListener afterwards
     * replaces that stepping.
     */
    public OnSwipeListener swipeListener;
    private YoutubeStateListener youtubeStateListener;

    private RecyclerView recyclerView;
    private VideoViewAdapter videoAdapter;
    private VideoLayoutManager layoutManager;
    private YoutubePlaceholderView youtubePlaceholder;
    private VideoViewManager videoViewManager;
    /**
     * Kept here because the events hold only weak references; these fields are what keep the
     * lambdas reachable.
     */
    private Event.Listener videoListener, youtubeChangedListener;

    private ChatRoom chatRoom;

    public RoomBroadcastView(Context context) {
        super(context);
    }

    public RoomBroadcastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoomBroadcastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Both branches replace the layout params, so any height set by dragging is discarded on
     * rotation.
     */
    public void onOrientationChanged(int orientation) {
        if (AppUtils.isPortrait(orientation)) {
            setMatchParentLayout();
        } else {
            setWrapContentLayout();
        }
    }

    /**
     * INVISIBLE children still count; only GONE ones are skipped, and the count splits the
     * landscape width.
     */
    private int getVisibleChildCount() {
        int result = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != View.GONE) {
                ++result;
            }
        }
        return result;
    }

    /**
     * ObjectAnimator looks up setLayoutHeight(float) by the "layoutHeight" name through
     * reflection, so renaming either breaks this animation; the listener callback reports
     * onCollapsed, which steps layoutState.
     */
    private void animateToMinHeight() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "layoutHeight", getMeasuredHeight(), collapsedHeight);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);
        animatorSet.addListener(AppUtils.anim.createListener(null, () -> {
            if (swipeListener != null) {
                swipeListener.onCollapsed();
            }
        }, null, null));
        animatorSet.start();
    }

    /**
     * Same reflective animation as animateToMinHeight, ending at expandedHeight and reporting
     * onExpanded.
     */
    private void animateToMaxHeight() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "layoutHeight", getMeasuredHeight(), expandedHeight);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);
        animatorSet.addListener(AppUtils.anim.createListener(null, () -> {
            if (swipeListener != null) {
                swipeListener.onExpanded();
            }
        }, null, null));
        animatorSet.start();
    }

    /**
     * Width times heightFactor when a YouTube or selected video is shown, otherwise 0; e.g. width
     * 1000 with a factor of 0.6 gives 600.
     */
    private int computeYoutubeHeight() {
        int youtubeHeight = 0;
        if (chatRoom.getIsYoutubeEnabled() || videoViewManager.getSelectedView() != null) {
            youtubeHeight = (int) (getMeasuredWidth() * heightFactor);
        }
        return youtubeHeight;
    }

    /**
     * Reads chatRoom and videoViewManager, so it only works after bind() has assigned them; the
     * placeholder is added before the grid.
     */
    private void setupChildViews() {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        touchSlop = viewConfiguration.getScaledTouchSlop();
        flingVelocity = viewConfiguration.getScaledMinimumFlingVelocity() * 2;

        recyclerView = new RecyclerView(getContext());
        FrameLayout.LayoutParams recyclerViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerViewLayoutParams.gravity = Gravity.TOP | Gravity.END;
        recyclerView.setLayoutParams(recyclerViewLayoutParams);

        videoAdapter = new VideoViewAdapter(recyclerView, videoViewManager.getUnselectedViews());
        // While YouTube is enabled a selection change triggers no refresh here.
        videoViewManager.setOnVideoViewSelectListener(() -> {
            if (!chatRoom.getIsYoutubeEnabled()) {
                refreshVideo(null);
            }
        });
        recyclerView.setAdapter(videoAdapter);
        layoutManager = new VideoLayoutManager();
        recyclerView.setLayoutManager(layoutManager);

        youtubePlaceholder = new YoutubePlaceholderView(getContext());
        FrameLayout.LayoutParams youtubeLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int offset = AppUtils.dpToPxRound(2.0F);
        youtubeLayoutParams.setMargins(offset, offset, offset, offset);
        youtubeLayoutParams.gravity = Gravity.BOTTOM | Gravity.START;

        recyclerView.setVisibility(videoViewManager.getUnselectedViews().size() > 0 ? VISIBLE : GONE);
        youtubePlaceholder.setVisibility(!chatRoom.getIsYoutubeEnabled() ? GONE : VISIBLE);
        // Tells the room the player stopped, refreshes with no command so a selected video can
        // move into the placeholder, then reports the close.
        youtubePlaceholder.setYoutubeStateListener(() -> {
            chatRoom.YoutubePlayerStopped();
            refreshVideo(null);
            youtubeStateListener.onClose();
        });

        addView(youtubePlaceholder, youtubeLayoutParams);
        addView(recyclerView);
    }

    private boolean isVideoVisible() {
        return chatRoom.getIsYoutubeEnabled() || videoViewManager.getSelectedView() != null;
    }

    private void setMatchParentLayout() {
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setWrapContentLayout() {
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void pauseYoutube() {
        if (youtubePlaceholder != null) {
            youtubePlaceholder.pause();
        }
    }

    public void resumeYoutube() {
        if (youtubePlaceholder != null) {
            youtubePlaceholder.resume();
        }
    }

    public void stopYoutube() {
        if (youtubePlaceholder != null) {
            youtubePlaceholder.pause();
        }
    }

    @SuppressWarnings("unused")
    public int getLayoutHeight() {
        return getLayoutParams().height;
    }

    public void releaseYoutube() {
        if (youtubePlaceholder != null) {
            youtubePlaceholder.close();
        }
    }

	/**
	 * Recomputes expandedHeight from the last portrait width, shows or hides each child, and moves
	 * state 0 back to 1 when nothing is shown in the top area, since state 0 is only entered while
	 * a video is visible. A YouTube command goes to the placeholder; without one, the selected
	 * video is moved into it.
	 */
	private void refreshVideo(final ChatRoom.YoutubeCmd cmd) {
        updateExpandedHeight(measuredWidth);

        recyclerView.setVisibility(videoViewManager.getUnselectedViews().size() > 0 ? VISIBLE : GONE);
        youtubePlaceholder.setVisibility(!isVideoVisible() ? GONE : VISIBLE);

		if (!isVideoVisible() && layoutState == 0) {
			layoutState = 1;
		}
        videoAdapter.updateVideos(videoViewManager.getUnselectedViews());
        if (cmd != null) {
            youtubePlaceholder.handleCommand(cmd);
        } else {
            final VideoView selectedView = videoViewManager.getSelectedView();
            if (selectedView != null) {
                // addView throws if the child already has a parent, so the video is detached from
                // its tracked parent first.
                if (selectedView.parent != null) {
                    selectedView.parent.removeView(selectedView);
                }
                youtubePlaceholder.addView(selectedView);
                selectedView.parent = youtubePlaceholder;
            }
        }
	}

    /**
     * The null checks make repeated calls harmless; each listener is created and registered once
     * until unregisterListeners clears it.
     */
    public void registerListeners() {
        if (videoListener == null) {
            videoListener = (sender, eventID, params) -> refreshVideo(null);
            videoViewManager.getListChangedEvent().addReference(new WeakReference<>(videoListener));
        }

        if (youtubeChangedListener == null) {
            youtubeChangedListener = (sender, eventID, params) -> refreshVideo((ChatRoom.YoutubeCmd) params);
            chatRoom.getYoutubeChangedEvent().addReference(new WeakReference<>(youtubeChangedListener));
        }
    }

    public void unregisterListeners() {
        if (videoListener != null) {
            videoViewManager.getListChangedEvent().remove(videoListener);
            videoListener = null;
        }

        if (youtubeChangedListener != null) {
            chatRoom.getYoutubeChangedEvent().remove(youtubeChangedListener);
            youtubeChangedListener = null;
        }
    }

    /**
     * Landscape never intercepts. Down records the start point and resets the tracker but returns
     * false so children still get taps. A move is taken over only when its vertical distance
     * exceeds both the horizontal distance and touch slop; e.g. dx 30, dy 20 stays with the
     * children, while dx 5, dy 40 with slop 24 starts a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (AppUtils.isLandscape()) {
            return false;
        }
        int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            lastRawY = (int) ev.getRawY();
            lastRawX = (int) ev.getRawX();
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            else {
                velocityTracker.clear();
            }
            velocityTracker.addMovement(ev);
            return false;

        case MotionEvent.ACTION_MOVE:
            if (dragging) {
                return true;
            }
            int rawY = (int) ev.getRawY();
            int rawX = (int) ev.getRawX();
            // Scroll if the user moved far enough along the Y axis
            int yDiff = Math.abs(rawY - lastRawY);
            int xDiff = Math.abs(rawX - lastRawX);
            if (xDiff > yDiff) {
                return false;
            }
            else if (yDiff > touchSlop) {
                // lastRawY restarts here so the first delta in onTouchEvent is measured from the
                // point of takeover; collapsedHeight is refreshed because layoutState may have
                // changed since the last measure.
                dragging = true;
                lastRawY = (int) ev.getRawY();
                updateCollapsedHeight(measuredWidth);
                return true;
            }
            return false;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = null;
            return false;
        }
        return false;
    }

    /**
     * Landscape centres the placeholder vertically and within its share of the width, and puts the
     * grid against the right edge, centred vertically; e.g. width 1200, two visible children, a
     * 500-wide placeholder and no padding gives a left offset of (600 - 500) / 2 = 50. Portrait
     * puts the grid at the top right and the placeholder at the bottom left.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        if (AppUtils.isLandscape()) {
            if (youtubePlaceholder != null && youtubePlaceholder.getVisibility() == VISIBLE) {
                int paddingYTop = (getMeasuredHeight() - paddingTop - paddingBottom - youtubePlaceholder.getMeasuredHeight()) / 2;
                int paddingYLeft = (getMeasuredWidth() / getVisibleChildCount() - paddingLeft - paddingRight - youtubePlaceholder.getMeasuredWidth()) / 2;

                youtubePlaceholder.layout(paddingLeft + paddingYLeft, paddingTop + paddingYTop, paddingLeft + paddingYLeft + youtubePlaceholder.getMeasuredWidth(), paddingTop + paddingYTop + youtubePlaceholder.getMeasuredHeight());
            }
            if (recyclerView != null && recyclerView.getVisibility() == VISIBLE) {
                int paddingTopR = (getMeasuredHeight() - paddingTop - recyclerView.getMeasuredHeight()) / 2;

                recyclerView.layout(getMeasuredWidth() - paddingRight - recyclerView.getMeasuredWidth(), paddingTop + paddingTopR, getMeasuredWidth() - paddingRight, paddingTop + paddingTopR + recyclerView.getMeasuredHeight());
            }
        }
        else {
            if (recyclerView != null && recyclerView.getVisibility() == VISIBLE) {
                recyclerView.layout(getMeasuredWidth() - paddingRight - recyclerView.getMeasuredWidth(), paddingTop, getMeasuredWidth() - paddingRight, paddingTop + recyclerView.getMeasuredHeight());
            }
            if (youtubePlaceholder != null && youtubePlaceholder.getVisibility() == VISIBLE) {
                youtubePlaceholder.layout(paddingLeft, getMeasuredHeight() - paddingBottom - youtubePlaceholder.getMeasuredHeight(), paddingLeft + youtubePlaceholder.getMeasuredWidth(), getMeasuredHeight() - paddingBottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Record our dimensions if they are known;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // A zero width leaves measuring to FrameLayout, so the height bounds stay unchanged.
        if (widthSize == 0) { //no width measure
            super.onMeasure(widthMeasureSpec, heightMeasureSpec); //let the wrappers arrange
            return;
        }

        int myWidth = widthSize - horizontalPadding;
        int myHeight = heightSize;

        // Portrait clamps the offered height into the drag bounds; e.g. 2000 offered with bounds
        // 400 and 1500 becomes 1500.
        if (!AppUtils.isLandscape()) {
            measuredWidth = myWidth;
            updateCollapsedHeight(measuredWidth);
            updateExpandedHeight(measuredWidth);

            if (myHeight < collapsedHeight) {
                myHeight = collapsedHeight;
            }
            if (myHeight > expandedHeight) {
                myHeight = expandedHeight;
            }
        }

        int childCount = getVisibleChildCount();
        if (childCount > 0) {
            if (AppUtils.isLandscape()) {
                int childWidth = myWidth / childCount; //each visible child gets an equal share of the width

                if (youtubePlaceholder != null && youtubePlaceholder.getVisibility() != GONE) {
                    youtubePlaceholder.measure(getChildMeasureSpec(widthMeasureSpec, horizontalPadding, childWidth), getChildMeasureSpec(heightMeasureSpec, verticalPadding, myHeight));
                }
                if (recyclerView != null && recyclerView.getVisibility() != GONE) {
                    int unselectedViews = videoViewManager.getUnselectedViews().size();
                    layoutManager.setSizeInfo(VideoLayoutManager.calculateSizeInfo(myHeight, childWidth, unselectedViews));
                    // The grid gets the parent's height spec unchanged, and its size info uses the
                    // full height with the per-child width.
                    recyclerView.measure(getChildMeasureSpec(widthMeasureSpec, horizontalPadding, childWidth), heightMeasureSpec);
                }
            }
            else {
                int totalHeight = 0;
                double myRatioFactor = 0;
                // myRatioFactor is 0 when the placeholder is at full YouTube height and 1 when it
                // is at collapsedHeight; e.g. full height 600, collapsedHeight 300 and placeholder
                // 450 give |150 / 300 - 1| = 0.5.
                if (youtubePlaceholder != null && youtubePlaceholder.getVisibility() != GONE) {
                    youtubePlaceholder.measure(getChildMeasureSpec(widthMeasureSpec, horizontalPadding, myWidth), heightMeasureSpec);
                    totalHeight += youtubePlaceholder.getMeasuredHeight();
                    double height = youtubePlaceholder.getMeasuredHeight() - collapsedHeight;
                    myRatioFactor = Math.abs(height / (myWidth * heightFactor - collapsedHeight) - 1.0);
                }
                if (recyclerView != null && recyclerView.getVisibility() != GONE) {
                    // Narrows the grid as the placeholder shrinks; with collapsedHeight 300, a
                    // factor of 0.6 and a ratio of 0.5 this is 300 / 0.6 * 0.5 = 250 pixels.
                    int compensation = myRatioFactor != 0 ? (int) (collapsedHeight / heightFactor * myRatioFactor) : 0;
                    int unselectedViews = videoViewManager.getUnselectedViews().size();
                    int cellSize = computeVideoHeight(myWidth);
                    int availableHeight = myHeight - totalHeight;
                    // When the grid wants more height than remains: at state 2 it takes the
                    // remaining height, and at lower states it drops to collapsedHeight unless at
                    // least that much remains, in which case it takes all of it. Taking the
                    // remaining height also clears the compensation.
                    if (cellSize > availableHeight) {
                        if (layoutState <= 1) {
                            cellSize = collapsedHeight;
                            if (availableHeight >= cellSize) {
                                cellSize = availableHeight;
                                compensation = 0;
                            }
                        }
                        else {
                            cellSize = availableHeight;
                            compensation = 0;
                        }
                    }

                    // The size info comes from the stored portrait width, not from the cell size
                    // chosen above.
                    layoutManager.setSizeInfo(VideoLayoutManager.calculateSizeInfo(computeVideoHeight(measuredWidth), measuredWidth, unselectedViews));
                    // A non-negative child size makes getChildMeasureSpec return EXACTLY, so the
                    // grid is measured at exactly (myWidth - compensation) by cellSize.
                    recyclerView.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(myWidth - compensation - horizontalPadding, MeasureSpec.UNSPECIFIED), horizontalPadding, myWidth - compensation), getChildMeasureSpec(MeasureSpec.makeMeasureSpec(cellSize - verticalPadding, MeasureSpec.UNSPECIFIED), verticalPadding, cellSize));
                    totalHeight += recyclerView.getMeasuredHeight();
                }
                // The view shrinks to its children's total height when they need less than the
                // allowed height.
                if (totalHeight < myHeight) {
                    expandedHeight = totalHeight;
                    myHeight = totalHeight;
                }

                updateExpandedHeight(measuredWidth);
            }
        }
        else {
            // With no visible children the view measures as 0 by 0.
            myWidth = myHeight = 0;
        }

        setMeasuredDimension(myWidth, myHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pointer id is taken from the action index so that the velocity read on release
        // belongs to the pointer that lifted.
        int action = MotionEventCompat.getActionMasked(event);
        int pointerID = MotionEventCompat.getPointerId(event, MotionEventCompat.getActionIndex(event));

        switch (action) {
        case MotionEvent.ACTION_MOVE:
            if (dragging) {
                velocityTracker.addMovement(event);
                // 1000 gives velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                final int rawY = (int) event.getRawY();
                // Positive when the finger moves up, so an upward drag shrinks the view; e.g.
                // height 800 and a 50 pixel downward move give 850 before clamping.
                int deltaY = lastRawY - rawY;
                lastRawY = rawY;
                // At the middle state the first drag direction picks the next state: up moves
                // toward 0, down toward 2.
                if (layoutState == 1) {
                    if (isVideoVisible()) {
                        if (deltaY > 0) {
                            layoutState = 0;
                        }
                        else if (deltaY < 0) {
                            layoutState = 2;
                        }
                    }
                }
                final int curHeight = getMeasuredHeight();
                int newHeight = curHeight - deltaY;
                if (newHeight < collapsedHeight) {
                    newHeight = collapsedHeight;
                }
                else if (newHeight > expandedHeight) {
                    newHeight = expandedHeight;
                }
                setLayoutHeight(newHeight);
            }
            // Every move is consumed, dragging or not.
            return true;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (velocityTracker != null) {
                // Negative Y velocity means an upward fling, which collapses. Slow releases
                // collapse below half of expandedHeight or at exactly collapsedHeight; e.g. height
                // 500 with expandedHeight 1200 collapses.
                float velocity = VelocityTrackerCompat.getYVelocity(velocityTracker, pointerID);
                if (velocity < -flingVelocity) {
                    animateToMinHeight();
                }
                else if (velocity > flingVelocity) {
                    animateToMaxHeight();
                }
                else if (getMeasuredHeight() < expandedHeight / 2 || getMeasuredHeight() == collapsedHeight) {
                    animateToMinHeight();
                }
                else {
                    animateToMaxHeight();
                }
            }
            dragging = false;
            break;

        default:
            return true;
        }
        return false;
    }


    @SuppressWarnings("unused")
    public void setLayoutHeight(float height) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = (int) height;
        setLayoutParams(layoutParams);
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    public void setYoutubeStateListener(YoutubeStateListener listener) {
        this.youtubeStateListener = listener;
    }

    /**
     * Portrait only. State 0 takes itemHeight from size info for a refWidth by refWidth area and
     * 12 videos. States 1 and 2 take totalHeight from an area computeVideoHeight high. The YouTube
     * height is then added in every case.
     */
    private void updateExpandedHeight(int refWidth) {
        if (AppUtils.isLandscape()) {
            return;
        }
        if (layoutState < 1) {
            expandedHeight = VideoLayoutManager.calculateSizeInfo(refWidth, refWidth, 12).itemHeight;
        }
        if (layoutState >= 1) {
            int refHeight = computeVideoHeight(refWidth);
            expandedHeight = VideoLayoutManager.calculateSizeInfo(refHeight, refWidth, 12).totalHeight;
        }

        expandedHeight += computeYoutubeHeight();
    }

    /**
     * Binds the room broadcast view to a chat room and sets the swipe listener
     * @param chatRoomFragment The fragment that triggered the binding operation
     */
    public void bind(ChatRoomFragment chatRoomFragment) {
        chatRoom = chatRoomFragment.getChatRoom();
        videoViewManager = chatRoom.getVideoViewManager();
        videoViewManager.setContext(getContext());

        // Children are created only after chatRoom and videoViewManager are set, since
        // setupChildViews reads both.
        setupChildViews();
        setOnSwipeListener(new OnSwipeListener() {

            @Override
            public void onExpanded() {
                // Expanding steps 0 to 1 and 1 to 2; state 2 stays at 2.
                switch (layoutState) {
                case 0:
                    layoutState = 1;
                    break;
                case 1:
                    layoutState = 2;
                    break;
                }
            }

            @Override
            public void onCollapsed() {
                // Collapsing steps 2 to 1, and 1 to 0 only while a video is shown, so without one
                // state 1 is the lowest reached.
                switch (layoutState) {
                case 1:
                    if (isVideoVisible()) {
                        layoutState = 0;
                    }
                    break;
                case 2:
                    layoutState = 1;
                    break;
                }
            }
        });
    }

    /**
     * Portrait only; the size info is also handed to the layout manager as its previous size, and
     * the YouTube height is added only at state 2.
     */
    private void updateCollapsedHeight(int refWidth) {
        if (AppUtils.isLandscape()) {
            return;
        }
        VideoLayoutManager.VideoViewSizeInfo info = VideoLayoutManager.calculateSizeInfo(refWidth, refWidth, 12);
        layoutManager.setPreviousSizeInfo(info);

        collapsedHeight = info.itemHeight;

        if (layoutState > 1){
            collapsedHeight += computeYoutubeHeight();
        }
    }

    // 16:9 height of the grid while a youtube or selected video is shown, the full width otherwise, 0 without videos
    private int computeVideoHeight(int refWidth) {
        int height = refWidth;
        if (videoViewManager.getUnselectedViews().size() > 0) {
            if (chatRoom.getIsYoutubeEnabled() || videoViewManager.getSelectedView() != null) {
                // E.g. a width of 1080 gives (int) 607.5 = 607.
                height = (int) (refWidth * 0.5625);
            }
        }
        else {
            height = 0;
        }
        return height;
    }


    /**
     * Called from the end callbacks of the height animations.
     */
    public interface OnSwipeListener {

        void onExpanded();

        void onCollapsed();

    }

    /**
     * Called after the placeholder reports that its player stopped and the view has been
     * refreshed.
     */
    public interface YoutubeStateListener {

        void onClose();

    }

}
