/*
 * Shows the chat rooms of one category in a RecyclerView, with pull-to-refresh and, in one
 * category, multi-select deletion from room history. Rooms come from App either over the network
 * (refreshRooms) or from the offline list (loadOfflineRooms); both hand their result to showRooms,
 * which puts promoted rooms first and fills the adapter. The nested RoomAdapter and its ViewHolder
 * read and change the fragment's selectedPositions directly: a long press starts an ActionMode,
 * taps then toggle rows, and the delete action removes history rows and reloads. Back stack
 * changes, swipes and a restored connection each trigger a reload.
 */
package com.obririo.tinychat.fragments;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.dal.DBTables;
import com.obririo.tinychat.dal.DatabaseManager;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.dal.RoomHistoryEntity;
import com.obririo.tinychat.dal.RoomTypeEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.ui.EmptyViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoomListFragment extends BaseFragment {
    private static final Logger logger = LoggerFactory.getLogger(RoomListFragment.class);
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    RoomAdapter adapter;
    /**
     * Set true in onCreateActionMode and false in onDestroyActionMode; row taps check it to choose
     * between toggling selection and opening a room.
     */
    private boolean inActionMode = false;
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback;
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Adapter positions of the checked rows, in click order until deleteSelectedRooms sorts them;
     * the adapter reads it for each row's check mark, and onDestroyActionMode empties it.
     */
    List<Integer> selectedPositions = new ArrayList<>();

    /**
     * Set only in onViewCreated; long presses are ignored while it is false.
     */
    boolean selectionEnabled = false;
    /**
     * Category of rooms to show; -1 until read from arguments or saved state, and refreshRooms
     * makes no request while it is negative.
     */
    int categoryId = -1;

    /**
     * Sorts the selection, then walks it from the highest position down, looking up each row's
     * room by name in the room history and deleting any match. The list is reloaded and the action
     * mode closed only when at least one row was deleted and the mode is still open; a failed
     * delete is logged and the loop goes on. Finishing the mode also clears the selection through
     * onDestroyActionMode.
     */
    private void deleteSelectedRooms() {
        Collections.sort(selectedPositions);
        //Iterate for all the selected
        boolean shouldRefresh = false;
        for (int i = selectedPositions.size() - 1; i >= 0 ; i--) {
            int position = selectedPositions.get(i);
            RoomEntity room = adapter.rooms.get(position);
            RoomHistoryEntity entity = DatabaseManager.findRoomHistoryByName(room.room);
            if (entity != null) {
                try {
                    int count = DatabaseManager.deleteRoomHistory(DBTables.RoomHistory.CONTENT_URI, entity);
                    if (count > 0) {
                        shouldRefresh = true;
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        if (shouldRefresh && isInActionMode()) {
            finishActionMode();
            refreshRooms(true);
        }
    }

    /**
     * Builds the callback once and reuses it for every later action mode.
     */
    private ActionMode.Callback getActionModeCallback() {
        if (actionModeCallback == null) {
            actionModeCallback = new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    getActivity().getMenuInflater().inflate(R.menu.chat_list_edit, menu);
                    inActionMode = true;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_chatlist_edit_delete:
                            deleteSelectedRooms();
                            return true;
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    inActionMode = false;
                    // Clearing the selection and redrawing every row removes all check marks,
                    // whether the mode ended through delete, the back key or an emptied selection.
                    selectedPositions.clear();
                    adapter.notifyDataSetChanged();
                }
            };
        }
        return actionModeCallback;
    }

    /**
     * Reads the stored list for the same category; its result goes through showRooms just like a
     * network result.
     */
    private void loadOfflineRooms() {
        App.getInstance().GetOfflineChatList(categoryId, this::showRooms);
    }

    private boolean isInActionMode() {
        return inActionMode;
    }

    private void startActionMode() {
        actionMode = requireView().startActionMode(getActionModeCallback());
    }

    /**
     * The title is the number of selected rows, so three checked rows show "3"; an empty selection
     * leaves the title as it was, since the mode is being closed then.
     */
    private void updateActionModeTitle() {
        if (actionMode != null && selectedPositions != null && selectedPositions.size() > 0) {
            actionMode.setTitle(String.valueOf(selectedPositions.size()));
        }
    }

    /**
     * When online, asks App for the category's rooms and shows the spinner meanwhile; showRooms
     * turns it off when results arrive. Offline, or with a negative category, no request is made
     * and the spinner is stopped only when shouldGetMoreIfForced is true; every call shown passes
     * true.
     */
    private void refreshRooms(boolean shouldGetMoreIfForced) {
        if (!NetworkManager.isConnected()) {
            setKeepContentVisible(false);
            if (shouldGetMoreIfForced) {
                swipeRefresh.setRefreshing(false);
            }
            return;
        }
        swipeRefresh.setRefreshing(true);
        if (categoryId >= 0) {
            App.getInstance().GetChatList(categoryId, shouldGetMoreIfForced, this::showRooms);
        } else {
            if (shouldGetMoreIfForced && swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            setKeepContentVisible(false);
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved here and read back in onViewCreated, since a restored fragment takes its category
        // from the saved state rather than the arguments.
        outState.putInt("B_CATEGORY_ID", categoryId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered once per resume and removed in onStop, so the listener is never added twice.
        // Every back stack change reloads the list.
        if (backStackListener == null) {
            backStackListener = () -> refreshRooms(true);
            getMainActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        }
    }

    @Override
    public void onStop() {
        if (backStackListener != null) {
            getMainActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adapter.updateForConfiguration(newConfig);
    }

    /**
     * Wires the RecyclerView to a vertical LinearLayoutManager and a RoomAdapter holding a
     * reference back to this fragment, through which its view holders reach the selection and the
     * router.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setNoConnectionEnabled(true);
        FrameLayout root =  (FrameLayout) inflater.inflate(R.layout.fragment_room_list, container, false);
        recyclerView = findView(root, R.id.roomListF_room_list);
        swipeRefresh = findView(root, R.id.roomListF_swipe_refresh);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RoomAdapter(getActivity(), recyclerView, this);
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Dependencies are injected first, before any load or listener set up below can run.
        TinychatApplication.graph.injectRoomListFragment(this);

        // A fresh fragment reads its category from the arguments under the RoomTypeEntity class
        // name, defaulting to -1, and starts loading; a restored one only takes its category back
        // from the saved state.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                categoryId = bundle.getInt(RoomTypeEntity.class.getName(), -1);
            }
            if (adapter.getItemCount() == 0) {
                refreshRooms(true);
            }
            loadOfflineRooms();
        } else {
            categoryId = savedInstanceState.getInt("B_CATEGORY_ID");
        }
        // Only this category lets rooms be selected for deletion
        if (categoryId == App.TINYCHAT_API_CHATTYPE_RECENT_ID) {
            selectionEnabled = true;
        }
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.secondary_figure, R.color.third);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.dark);
        swipeRefresh.setOnRefreshListener(() -> {
            refreshRooms(true);
        });

        // Each return of the connection reloads the list; losing it does nothing here.
        setConnectionListener(isConnected -> {
            if (isConnected) {
                refreshRooms(true);
            }
        });
    }

    /**
     * Common sink for network and offline results. A null list means the load failed: a toast
     * appears and the shown rooms stay. Otherwise promoted rooms move ahead; the comparator
     * returns 0 within each group and Collections.sort is stable, so [A, B*, C, D*] with *
     * promoted becomes [B*, D*, A, C]. The spinner and content are touched only while the fragment
     * is attached to an activity.
     */
    private void showRooms(List<RoomEntity> rooms) {
        if (rooms == null) {
            AppUtils.showToastResource(R.string.error_some);
            return;
        }
        Collections.sort(rooms, (entity, entity2) -> (entity.promoted && !entity2.promoted) ? -1
                : (!entity.promoted && entity2.promoted ? 1 : 0));
        adapter.setRooms(rooms);
        adapter.notifyDataSetChanged();
        if (getActivity() == null) {
            return;
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        setKeepContentVisible(true);
    }

    /**
     * Binds RoomEntity items to row views and shows one placeholder row when there are no rooms.
     * It holds the fragment to read selectedPositions and to pass it to each view holder.
     */
    private static class RoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;
        RoomListFragment fragment;
        private static final int EMPTY = 1;
        List<RoomEntity> rooms = new ArrayList<>();

        /**
         * Copies into the adapter's own list, so later changes to the caller's list do not reach
         * the rows; callers must notify the adapter afterwards.
         */
        public void setRooms(List<RoomEntity> rooms) {
            this.rooms.clear();
            this.rooms.addAll(rooms);
        }

        @Override
        public int getItemCount() {
            if (rooms == null) {
                return 0;
            }
            // An empty list still yields one item, the placeholder: 0 rooms give 1 row, 5 rooms
            // give 5.
            return (rooms.size() > 0) ? rooms.size() : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // With no rooms the single row gets type EMPTY; otherwise the default type, which
            // onCreateViewHolder maps to the room row layout.
            if (rooms.size() == 0) {
                return EMPTY;
            } else {
                return super.getItemViewType(position);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Placeholder rows have nothing to bind. Each visible property below is set in every
            // branch of its choice, because a recycled holder keeps the previous room's state.
            if (!(holder instanceof EmptyViewHolder) && holder instanceof ViewHolder) {
                ViewHolder vh = (ViewHolder) holder;
                RoomEntity room = rooms.get(position);
                vh.bind(room);

                // A row shows its check mark only while its adapter position is in the selection.
                vh.selectedImage.setVisibility(fragment.selectedPositions.contains(position) ? View.VISIBLE : View.GONE);
                vh.overlay.setVisibility(View.VISIBLE);
                DrawableRequestBuilder builder = Glide.with(context).load(room.pic);
                builder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                // Returning true from onResourceReady means Glide leaves the result to this
                // listener, so it hands the drawable to the target itself; a GIF is stopped so the
                // row shows a still frame. Returning false on failure lets Glide run its normal
                // error handling.
                builder.listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        vh.overlay.setVisibility(View.VISIBLE);
                        target.onResourceReady(resource, null);
                        if (resource instanceof GifDrawable) {
                            resource.stop();
                        }
                        return true;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }
                });
                builder.dontAnimate();
                builder.into(vh.roomImage);

                vh.labelText.setText(room.label);
                if (room.promoted) {
                    vh.promoImage.setVisibility(View.VISIBLE);
                    vh.labelText.setTextColor(AppUtils.getColorResource(R.color.primary));
                    vh.labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                } else {
                    vh.promoImage.setVisibility(View.GONE);
                    vh.labelText.setTextColor(AppUtils.getColorResource(R.color.secondary_text));
                    vh.labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }
                // Badge by stype range: below 10 none, 10 to 19 pro, 20 to 29 extreme, 30 and up
                // gold; for example 25 shows the extreme badge.
                if (room.stype < 10) {
                    vh.badgeImage.setVisibility(View.GONE);
                } else if (room.stype < 20) {
                    vh.badgeImage.setVisibility(View.VISIBLE);
                    vh.badgeImage.setImageResource(R.drawable.badge_pro);
                } else if (room.stype >= 20 && room.stype < 30) {
                    vh.badgeImage.setVisibility(View.VISIBLE);
                    vh.badgeImage.setImageResource(R.drawable.badge_extreme);
                } else if (room.stype >= 30) {
                    vh.badgeImage.setVisibility(View.VISIBLE);
                    vh.badgeImage.setImageResource(R.drawable.badge_gold);
                }
                // The room name line appears only when the name differs from the label ignoring
                // case; label "Lobby" with room "lobby" hides it and clears its text.
                if (!room.label.equalsIgnoreCase(room.room)) {
                    vh.nameText.setText(context.getString(R.string.room_list_room_name) + " " + room.room);
                    vh.nameText.setVisibility(View.VISIBLE);
                } else {
                    vh.nameText.setText("");
                    vh.nameText.setVisibility(View.GONE);
                }
                vh.broadcastersText.setText(room.broadcasts);
                vh.viewersText.setText(room.viewers);
            }
        }

        /**
         * Chooses the layout from the view type set by getItemViewType; only room rows get the
         * fragment for click handling.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == EMPTY) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.part_room_list_empty, parent, false);
                return new EmptyViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.part_room_list_item, parent, false);
                return new ViewHolder(view, fragment);
            }
        }

        private RoomAdapter(Context context, RecyclerView listView, RoomListFragment fragment) {
            this.context = context;
            this.fragment = fragment;
        }

        public void updateForConfiguration(Configuration configuration) {
        }

        /**
         * Keeps the bound room and handles taps and long presses on a row, changing the fragment's
         * selection or opening the room.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            RoomListFragment fragment;
            ImageView roomImage;
            ImageView badgeImage;
            ImageView promoImage;
            View overlay;
            ImageView selectedImage;
            TextView labelText;
            TextView nameText;
            TextView broadcastersText;
            TextView viewersText;
            /**
             * Null until onBindViewHolder binds a room; both click handlers ignore input until
             * then.
             */
            RoomEntity boundEntity = null;

            public ViewHolder(View itemView, RoomListFragment fragment) {
                super(itemView);
                this.fragment = fragment;
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                FrameLayout root = (FrameLayout) itemView;
                roomImage = AppUtils.findView(itemView, R.id.room_image);
                badgeImage = AppUtils.findView(itemView, R.id.room_badge);
                promoImage = AppUtils.findView(itemView, R.id.room_promo);
                overlay = AppUtils.findView(itemView, R.id.room_list_item_overlay);
                selectedImage = AppUtils.findView(itemView, R.id.room_selected);
                labelText = AppUtils.findView(itemView, R.id.room_label);
                nameText = AppUtils.findView(itemView, R.id.room_name);
                broadcastersText = AppUtils.findView(itemView, R.id.room_broadcasters);
                viewersText = AppUtils.findView(itemView, R.id.room_viewers);
                roomImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            /**
             * Opening needs a connection; offline a toast appears instead. The router is read from
             * the fragment, and nothing opens while it is null.
             */
            private void openRoom(RoomEntity entity) {
                if (!NetworkManager.isConnected()) {
                    AppUtils.showToastResource(R.string.no_internet_connection);
                    return;
                }
                Router router = fragment.router;
                if (router != null) {
                    router.show(ChatRoomFragment.newInstance(entity));
                }
            }

            public void bind(RoomEntity boundEntity) {
                this.boundEntity = boundEntity;
            }

            @Override
            public void onClick(View v) {
                if (boundEntity == null) {
                    return;
                }
                // In action mode a tap toggles this row's position. The position is found with
                // indexOf and removed by that index, because remove with a plain int removes by
                // index, not by value. Emptying the selection ends the mode.
                if (fragment.isInActionMode()) {
                    int position = getAdapterPosition();
                    if (fragment.selectedPositions.contains(position)) {
                        int ind = fragment.selectedPositions.indexOf(position);
                        fragment.selectedPositions.remove(ind);
                    } else {
                        fragment.selectedPositions.add(position);
                    }
                    if (fragment.selectedPositions.size() == 0) {
                        fragment.finishActionMode();
                    }
                    // Redraws only this row to show or hide its check mark, then updates the count
                    // in the title.
                    fragment.adapter.notifyItemChanged(getAdapterPosition());
                    fragment.updateActionModeTitle();
                } else {
                    openRoom(boundEntity);
                }
            }

            @Override
            public boolean onLongClick(View v) {
                // Long presses work only where selection is enabled; returning true consumes the
                // press so no tap follows it.
                if (boundEntity == null || !fragment.selectionEnabled) {
                    return false;
                }
                int position = getAdapterPosition();
                if (fragment.selectedPositions.contains(position)) {
                    int ind = fragment.selectedPositions.indexOf(position);
                    fragment.selectedPositions.remove(ind);
                } else {
                    fragment.selectedPositions.add(position);
                }
                // The first selected row starts the action mode; unselecting the last one while in
                // the mode ends it.
                if (!fragment.isInActionMode() && fragment.selectedPositions.size() == 1) {
                    fragment.startActionMode();
                } else if (fragment.isInActionMode() && fragment.selectedPositions.size() == 0) {
                    fragment.finishActionMode();
                }
                fragment.adapter.notifyItemChanged(getAdapterPosition());
                fragment.updateActionModeTitle();
                return true;
            }
        }
    }
}
