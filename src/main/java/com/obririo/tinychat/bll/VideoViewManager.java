/*
 * Keeps one VideoView per broadcasting user of a chat room, keyed by the user's broadcastPath.
 * addUser attaches a new view and raises listChanged. removeUser detaches the view and raises
 * viewRemoved and then listChanged. Each view's select listener runs deselectOthers, which clears
 * the other selections and then notifies the screen's OnVideoViewSelectListener. setContext must
 * run before the first addUser, because new views are built with the stored context.
 */
package com.obririo.tinychat.bll;

import android.content.Context;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.obririo.tinychat.dal.UserEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.ui.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoViewManager {

    public interface OnVideoViewSelectListener {
        public void onViewSelected();
    }

    private static final Logger logger = LoggerFactory.getLogger(VideoViewManager.class);

    private ChatRoom chatRoom;
    /**
     * Kept in insertion order. Lookups scan it linearly by broadcastPath.
     */
    private List<VideoView> videoViews = new ArrayList<>();
    private Context context;
    private Event.Source listChanged = new Event.Source();
    private Event.Source viewRemoved = new  Event.Source();
    private Event.Source viewSelected = new  Event.Source();
    private OnVideoViewSelectListener selectListener;

    public VideoViewManager(ChatRoom chatRoom) {
        this.chatRoom = chatRoom;
    }

    public VideoView getSelectedView() {
        Optional<VideoView> oSelectedView = AppUtils.stream.streamOf(videoViews).filter(i -> i.getSelected()).findFirst();
        // Returns the first selected view, or null when none is selected.
        return oSelectedView.isPresent() ? oSelectedView.get() : null;
    }

    public List<VideoView> getUnselectedViews() {
        // When the room has YouTube enabled, the selected view is not filtered out and every view
        // is returned in a new list.
        if (chatRoom.getIsYoutubeEnabled())
            return AppUtils.stream.streamOf(videoViews).collect(Collectors.toList());
        return AppUtils.stream.streamOf(videoViews).filter(i -> !i.getSelected()).collect(Collectors.toList());
    }

    public void removeUser(UserEntity entity) {
        // Builds a temporary User only to find the view by broadcastPath.
        removeUser(new User(entity));
    }

    public void fireViewSelected(VideoView v) {
        viewSelected.raise(this, v);
    }

    public boolean hasViews() {
        return videoViews != null && videoViews.size() > 0;
    }

    public void startAll() {
        for (VideoView iv: videoViews) {
            iv.attach();
        }
    }

    public void stopAll() {
        for (VideoView iv: videoViews) {
            iv.detach();
        }
    }

    public void removeUser(User user) {
        VideoView vv = findViewByUser(user);
        if (vv == null)
            return;
        // The view is detached before listeners hear that it was removed.
        vv.detach();
        videoViews.remove(vv);
        viewRemoved.raise(this, vv);
        // listChanged carries no payload, so listeners must read the list again themselves.
        listChanged.raise(this, null);
        logger.debug("VIDEO: " + user.broadcastPath + "(" + user.nickname + ") REMOVED!!!!!!");
    }

    public Event getViewSelectedEvent() {
        return viewSelected.event;
    }

    public Event getViewRemovedEvent() {
        return viewRemoved.event;
    }

    private VideoView createView(User user) {
        return new VideoView(context, this, chatRoom, user);
    }

    // Only one view may stay selected at a time
    private void deselectOthers(VideoView v) {
        AppUtils.stream.streamOf(videoViews).forEach(iv -> {
            // Views are compared by randomId. Toggling turns off each other view that is selected.
            if (iv.randomId != v.randomId && iv.getSelected())
                iv.toggleSelected();
        });
        // The outer listener fires even when no other view had to be deselected.
        if (selectListener != null) selectListener.onViewSelected();
    }

    public void addUser(UserEntity entity) {
        addUser(new User(entity));
    }

    public void addUser(User user) {
        // A user whose broadcastPath already has a view is ignored, so repeated adds never create
        // a second view.
        if (findViewByUser(user) != null)
            return;
        VideoView view = createView(user);
        // Set before the view joins the list, so its first selection already clears the other
        // views.
        view.setOnSelectListener(v -> {
            deselectOthers(v);
        });
        videoViews.add(view);
        view.attach();
        listChanged.raise(this, null);
    }

    public VideoView findViewByUser(User user) {
        if (user == null) return null;
        return findViewByPath(user.broadcastPath);
    }

    public VideoView findViewByEntity(UserEntity entity) {
        if (entity == null) return null;
        return findViewByPath(entity.broadcastPath);
    }

    public Event getListChangedEvent() {
        return listChanged.event;
    }

    /**
     * Once a context is stored, later calls leave it unchanged.
     */
    public void setContext(Context context) {
        if (this.context == null)
            this.context = context;
    }

    public VideoView findViewByPath(String path) {
        for (VideoView iv: videoViews) {
            // Returns the first view whose non-null broadcastPath equals the searched path.
            if (iv != null && iv.user.broadcastPath != null && iv.user.broadcastPath.equals(path))
                return iv;
            // A user with no broadcastPath matches a null search path.
            if (iv.user.broadcastPath == null && path == null)
                return iv;
        }
        return null;
    }

    public void setOnVideoViewSelectListener(OnVideoViewSelectListener listener) {
        selectListener = listener;
        // Rewires the views that already exist. Views added later get the same listener in
        // addUser.
        AppUtils.stream.streamOf(videoViews).forEach(i -> i.setOnSelectListener(v -> {
            deselectOthers(v);
        }));
    }
}
