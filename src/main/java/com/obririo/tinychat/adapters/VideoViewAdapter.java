/*
 * Shows a list of VideoView objects in a RecyclerView whose items can be reordered by dragging
 * after a long press, with each video's randomId as its stable item id. Each holder is a full-size
 * FrameLayout, and the bound VideoView is attached to it through setParent. The list passed in is
 * kept and changed in place, both by drags and by updateVideos, which matches it against a new
 * list by randomId.
 */
package com.obririo.tinychat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.ui.VideoView;

import java.util.List;

public class VideoViewAdapter extends DragSortAdapter<VideoViewAdapter.VideoViewHolder> {

    //region Variables

    private final List<VideoView> videos;

    //endregion

    //region Constructor

    public VideoViewAdapter(RecyclerView recyclerView, List<VideoView> videos) {
        super(recyclerView);
        this.videos = videos;
    }

    //endregion

    //region Public methods

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        final VideoView videoView = this.videos.get(position);
        // Reattaches when the holder was recycled for another video, or when this video's parent
        // is now a different container; otherwise the attached view is left as it is.
        if (holder.videoView != videoView || holder.videoView.parent != holder.container) {
            holder.videoView = videoView;
            // Clears whatever view the recycled container held before the new video is attached.
            holder.container.removeAllViews();
            holder.videoView.setParent(holder.container);
        }

        // The item being dragged is hidden in place; it is matched by randomId, the value
        // getItemId returns.
        holder.container.setVisibility(this.getDraggedId() == videoView.randomId ? View.INVISIBLE : View.VISIBLE);
        holder.container.postInvalidate();
    }

    public List<VideoView> getVideos() {
        return videos;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable id used by the drag logic; getPositionForId maps it back to a position.
        return videos.get(position).randomId;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        FrameLayout frameLayout = new FrameLayout(ctx);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(layoutParams);
        VideoViewHolder holder = new VideoViewHolder(frameLayout);
        holder.container = frameLayout;

        frameLayout.setOnClickListener(holder);
        frameLayout.setOnLongClickListener(holder);

        return holder;
    }

    //endregion

    //region VideoViewHolder

    class VideoViewHolder extends ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ViewGroup container;
        private VideoView videoView;

        public VideoViewHolder(View view) {
            super(VideoViewAdapter.this, view);
        }

        @Override
        public void onClick(View view) {

        }

        @Override
        public boolean onLongClick(View view) {
            // A long press starts a drag, and its result becomes the long-click result.
            return startDrag();
        }
    }

    //endregion

    @Override
    public int getPositionForId(long id)
    {
        for (int i = 0; i < this.videos.size(); i++) {

            if (this.videos.get(i).randomId == id)
                return i;
        }
        // -1 when no video in the list carries the id.
        return -1;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Do actual moving of item in list.
        VideoView item = this.videos.remove(fromPosition);
        // Removing and then inserting shifts the items in between, e.g. [A,B,C] with a move from 0
        // to 2 gives [B,C,A].
        this.videos.add(toPosition, item);

        return true;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean enabled) {
        // No visible effect
    }

    public void updateVideos(List<VideoView> videos) {
        boolean hasChanged = false;

        // Drops videos whose randomId is not in the new list; after a removal i steps back, so the
        // element that shifted into slot i is checked too.
        for (int i = 0; i < this.videos.size(); i++) {
            VideoView videoView = this.videos.get(i);
            if (!AppUtils.stream.streamOf(videos)
                    .filter(v -> v.randomId == videoView.randomId).findFirst()
                    .isPresent())
            {
                this.videos.remove(videoView);
                i--;
                hasChanged = true;
            }
        }

        // Appends new-list videos that are not yet present at the end, so the existing order,
        // including any drag reordering, is kept.
        for (VideoView videoView : videos) {
            if (!AppUtils.stream.streamOf(this.videos)
                    .filter(v -> v.randomId == videoView.randomId).findFirst()
                    .isPresent())
            {
                this.videos.add(videoView);
                hasChanged = true;
            }
        }

        // A single full refresh, and only when something was removed or added.
        if (hasChanged) {
            this.notifyDataSetChanged();
        }
    }
}
