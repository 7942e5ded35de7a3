/*
 * Shows a chat room's users as swipeable tabs, each tab being a UserCollection that owns a
 * RecyclerView inside a CustomFragment supplied by UserCollectionsAdapter. setup must run first,
 * because it stores the fragment and room and creates the pager and adapter. After attach, list
 * events from room.userList are forwarded as row notifications to the normal tab, and each room
 * event rebuilds the collections; the banned tab is added only when moderation is allowed at that
 * moment. Tapping or long-pressing a row builds Command objects into a PopupMenu, and moderation
 * commands run server tasks through DelayUIProgresser while an overlay blocks touches.
 */
package com.obririo.tinychat.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import air.com.tinychat.mobile.R;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.User;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.DelayUIProgresser;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.os.FutureTask;
import com.obririo.tinychat.os.ThreadPool;
import com.obririo.tinychat.ui.customview.profile.ProfileCustomView;
import com.obririo.tinychat.ui.customview.profile.ProfileGuestCustomView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class RoomUsersView extends FrameLayout
{
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(RoomUsersView.class);

	public RoomUsersView(@SuppressWarnings("NullableProblems") Context context)
	{
		super(context);
	}

	public RoomUsersView(@SuppressWarnings("NullableProblems") Context context, @SuppressWarnings("NullableProblems") AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * One popup menu entry: enabled is evaluated once, when the menu is built, to decide whether
	 * the entry appears, and action runs when the entry is clicked.
	 */
	private static class Command
	{
		public final String title;
		public final AppUtils.Action action;
		public final AppUtils.Func<Boolean> enabled;

		public Command(String title, AppUtils.Func<Boolean> enabled, AppUtils.Action action)
		{
			this.title = title;
			this.action = action;
			this.enabled = enabled;
		}
	}

	/**
	 * One tab of the pager. createFragment is called by UserCollectionsAdapter.getItem, onSelected
	 * by the page change listener in setup, and contains lets actions check that a user is still
	 * listed before acting on a possibly stale menu.
	 */
	private abstract class UserCollection
	{
		public abstract String getTitle();

		public abstract List<User> getUsers();

		public abstract CustomFragment createFragment();

		public void onSelected()
		{
		}

		public abstract boolean contains(User user);
	}

	/**
	 * Binds one collection's user list; an empty list can show a single placeholder row, whose
	 * view type is 1, while user rows use view type 0.
	 */
	private class UsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		public class ViewHolder extends RecyclerView.ViewHolder implements OnClickListener, OnLongClickListener
		{
			private TextView name;
			private User user;
			private UserAvatarImage avatar;
			private View avatarHolder;
			private View divider;
			private ImageView moderatorIcon;
			private ImageView broadcasterIcon;
			private ImageView giftPointsIcon;
			private ImageView ignoredIcon;

			public ViewHolder(View itemView)
			{
				super(itemView);
				itemView.setOnClickListener(this);
				itemView.setOnLongClickListener(this);
				this.name = AppUtils.findView(itemView, R.id.user_name);
				this.avatar = AppUtils.findView(itemView, R.id.user_avatar_image);
				this.divider = AppUtils.findView(itemView, R.id.divider);
				this.broadcasterIcon = AppUtils.findView(itemView, R.id.user_broadcaster_status);
				this.moderatorIcon = AppUtils.findView(itemView, R.id.user_moderator_status);
				this.giftPointsIcon = AppUtils.findView(itemView, R.id.user_giftpoints);
				this.ignoredIcon = AppUtils.findView(itemView, R.id.user_ignored);
				this.avatarHolder = AppUtils.findView(itemView, R.id.user_avatar_holder);
			}

			@Override
			public void onClick(View v)
			{
				// The row's collection is passed along so buildCommands can tell which tab the
				// menu belongs to.
				showUserMenu(user, collection, v);
			}

			@Override
			public boolean onLongClick(View v)
			{
				// Returning false when no command is enabled leaves the long click unconsumed.
				return showUserMenu(user, collection, v);
			}
		}

		private List<User> users;
		private UserCollection collection;
		public boolean showEmpty;

		private UsersAdapter(UserCollection collection)
		{
			super();
			this.collection = collection;
			// Keeps the collection's list by reference, not a copy, so later in-place changes such
			// as the banned tab's clear and addAll show up after a notify call.
			this.users = collection.getUsers();
		}

		@Override
		public int getItemViewType(int position)
		{
			// The placeholder type is used only while the list is empty, and in that state
			// getItemCount reports at most one row, so position 0 is the only one that can reach
			// this.
			if (users.size() == 0)
				return 1;
			return 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			if (viewType == 1)
			{
				View view = LayoutInflater
						.from(parent.getContext()).inflate(R.layout.part_room_users_list_empty, parent, false);
				return new EmptyViewHolder(view);
			}
			if (viewType == 0)
			{
				View view = LayoutInflater
						.from(parent.getContext()).inflate(R.layout.part_room_users_list_item, parent, false);
				return new ViewHolder(view);
			}
			// getItemViewType produces only 0 and 1, so any other type is treated as impossible.
			throw AppUtils.unreachableError();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position)
		{
			if (genericHolder instanceof EmptyViewHolder)
				return;
			if (!(genericHolder instanceof ViewHolder))
				throw AppUtils.unreachableError();
			ViewHolder holder = (ViewHolder)genericHolder;

			User u = users.get(position);
			holder.user = u;
			holder.name.setText(u.nickname);
			holder.avatar.loadAvatar(u.nickname, u.userAvatarUrl);
			int colorResourceId = R.color.light;
			// Checks run in the order pro, extreme, gold, so a user who is both gold and pro gets
			// the pro colour, and a user with none of them keeps R.color.light.
			if (u.isPro())
				colorResourceId = R.color.users_pro;
			else if (u.isExtreme())
				colorResourceId = R.color.users_extreme;
			else if (u.isGold())
				colorResourceId = R.color.users_gold;

			holder.name.setTextColor(getResources().getColor(colorResourceId));
			// Users in room.userList's known set, which ignoreUser adds to, show the ignored icon
			// in place of the avatar.
			if (room.userList.isKnownUser(u))
			{
				holder.avatarHolder.setVisibility(GONE);
				holder.ignoredIcon.setVisibility(VISIBLE);
			}
			else
			{
				holder.avatarHolder.setVisibility(VISIBLE);
				holder.ignoredIcon.setVisibility(GONE);
			}
			holder.moderatorIcon.setVisibility(u.isOperator ? VISIBLE : GONE);
			holder.broadcasterIcon.setVisibility(u.isBroadcasting ? VISIBLE : GONE);
			// An empty or null achievement hides the gift icon; otherwise the achievement string
			// is loaded with Glide as the icon's image.
			if (TextUtils.isEmpty(u.achievement))
			{
				holder.giftPointsIcon.setVisibility(GONE);
			}
			else
			{
				holder.giftPointsIcon.setVisibility(VISIBLE);
				DrawableRequestBuilder<String> builder = Glide.with(getContext()).load(u.achievement);
				builder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
				builder.centerCrop();
				builder.listener(new RequestListener<String, GlideDrawable>() {
					@Override
					public boolean onResourceReady(GlideDrawable glideDrawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
						// The listener puts the drawable into the target itself and returns true,
						// so Glide does not set it a second time, which leaves room to stop a GIF
						// before it plays.
						target.onResourceReady(glideDrawable, null);
						// animated gift icons are shown as a still image
						if (glideDrawable instanceof GifDrawable) {
							glideDrawable.stop();
						}
						return true;
					}

					@Override
					public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
						// Returning false lets Glide carry out its normal failure handling.
						return false;
					}
				});
				builder.dontAnimate();
				builder.into(holder.giftPointsIcon);
			}
			holder.divider.setVisibility(GONE);
		}

		@Override
		public int getItemCount()
		{
			// Example: with 0 users and showEmpty false there are no rows; with showEmpty true
			// there is 1 placeholder row; with 5 users there are 5 rows, whatever showEmpty is.
			int count = users.size();
			if (count > 0)
				return count;
			if (showEmpty)
				return 1;
			return 0;
		}
	}

	/**
	 * Tab mirroring room.userList.getUsers(); its rows are updated by the forwarded add, remove
	 * and move events, and pull-to-refresh is switched off.
	 */
	private class UsersNormal extends UserCollection
	{
		private RecyclerView list;
		private UsersAdapter adapter;
		private SwipeRefreshLayout refreshLayout;
		private CustomFrameLayout overlay;
		private List<User> users;
		private CustomFragment fragment;
		private boolean loading;

		@Override
		public String getTitle()
		{
			return AppUtils.getString(R.string.chat_room_userlist_normal_title);
		}

		@Override
		public List<User> getUsers()
		{
			return users;
		}

		@Override
		public CustomFragment createFragment()
		{
			if (fragment == null)
			{
				fragment = new CustomFragment();
				fragment.setHandler(new CustomFragment.Handler() {
					@Override
					public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
					{
						return inflater.inflate(R.layout.view_room_users_normal, container, false);
					}

					@Override
					public void onViewCreated(View view, Bundle savedInstanceState)
					{
						// users must be assigned before the adapter is created two lines below,
						// because the adapter reads the list once through getUsers() in its
						// constructor.
						users = room.userList.getUsers();
						list = AppUtils.findView(view, android.R.id.list);
						list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
						adapter = new UsersAdapter(UsersNormal.this);
						list.setAdapter(adapter);
						refreshLayout = AppUtils.findView(view, R.id.swipe_refresh);
						refreshLayout.setColorSchemeResources(R.color.primary, R.color.secondary_figure, R.color.third);
						refreshLayout.setProgressBackgroundColorSchemeResource(R.color.dark);
						refreshLayout.setEnabled(false);
						overlay = AppUtils.findView(view, R.id.blockingOverlay);
						// The overlay stays hidden until setLoading(true), and while visible it
						// blocks touches on the list during a moderation request.
						overlay.setBlockTouches(true);
					}
				});
			}
			return fragment;
		}

		@Override
		public boolean contains(User user)
		{
			if (user == null || users == null)
				return false;
			return users.contains(user);
		}

		private void setLoading(boolean value)
		{
			// Repeated calls with the same value do nothing, so the spinner and overlay are only
			// switched on a real change.
			if (loading == value)
				return;
			loading = value;
			if (loading)
			{
				refreshLayout.setRefreshing(true);
				overlay.setVisibility(VISIBLE);
			}
			else
			{
				refreshLayout.setRefreshing(false);
				overlay.setVisibility(GONE);
			}
		}

		public void onUserRemoved(int position)
		{
			// Before the fragment view exists there is no adapter to notify; it will read the
			// whole list when it is created.
			if (adapter == null)
				return;
			// An open menu for a user who has just left this list is closed so none of its
			// commands can be chosen.
			if (contextMenu != null && contextMenu.collection == this && !contains(contextMenu.user))
				dismissContextMenu();
			adapter.notifyItemRemoved(position);
		}

		public void onUserMoved(int oldPosition, int newPosition)
		{
			if (adapter == null)
				return;
			if (oldPosition != newPosition)
				adapter.notifyItemMoved(oldPosition, newPosition);
			// The row at the new position is rebound in every case, so a move event with equal
			// positions still refreshes that user's row.
			adapter.notifyItemChanged(newPosition);
		}

		public void onUserInserted(int position)
		{
			if (adapter == null)
				return;
			// A position of -1 asks for a full rebind instead of a single insertion.
			if (position == -1)
				adapter.notifyDataSetChanged();
			else
				adapter.notifyItemInserted(position);
		}

		public void sendGift(User user)
		{
			if (!contains(user))
				return;
			// Users without a username get a toast naming them instead of opening the gift store.
			if (!user.hasUsername())
			{
				AppUtils.showToast(String.format(AppUtils.getString(R.string.toasts_send_gift_not_signed), user.nickname));
				return;
			}
			RoomUsersView.this.fragment.openGiftStore(user.username);
		}

		public void reportAbuse(User user)
		{
			if (!contains(user))
				return;
			FutureTask task = room.userList.abuse(user);
			// The abuse report goes through room.userList.abuse; setLoading(true) is the start
			// callback, and the confirmation toast is shown on both success and error.
			DelayUIProgresser.start(
					task,
					() -> setLoading(true),
					(t, error) -> {
						if (error)
						{
							setLoading(false);
						}
						AppUtils.showToast(String.format(
								AppUtils.getString(R.string.chat_room_userlist_cmd_abuse_sended), user.nickname));
					},
					200,
					300,
					DelayUIProgresser.schedulerFor(room));
		}

		public void ignoreUser(User user)
		{
			if (!contains(user))
				return;
			// Ignoring only changes room.userList's known set, with no server task, then rebinds
			// the row so the ignored icon replaces the avatar.
			room.userList.addKnownUser(user);
			int index = users.indexOf(user);
			if (index >= 0)
				adapter.notifyItemChanged(index);
		}

		public void unignoreUser(User user)
		{
			if (!contains(user))
				return;
			room.userList.removeKnownUser(user);
			int index = users.indexOf(user);
			if (index >= 0)
				adapter.notifyItemChanged(index);
		}

		public void kickUser(User user)
		{
			if (!contains(user))
				return;
			// Kicking, banning and closing video follow the same pattern: the room task starts,
			// the overlay is shown through setLoading(true), and an error turns it off again.
			DelayUIProgresser.start(
					room.userList.kick(user),
					() -> setLoading(true),
					(t, error) -> {
						if (error)
						{
							setLoading(false);
						}
					},
					200,
					300,
					DelayUIProgresser.schedulerFor(room));
		}

		public void banUser(User user)
		{
			if (!contains(user))
				return;
			DelayUIProgresser.start(
					room.userList.ban(user),
					() -> setLoading(true),
					(t, error) -> {
						if (error)
						{
							setLoading(false);
						}
					},
					200,
					300,
					DelayUIProgresser.schedulerFor(room));
		}

		public void closeVideo(User user)
		{
			if (!contains(user))
				return;
			DelayUIProgresser.start(
					room.userList.closeStream(user),
					() -> setLoading(true),
					(t, error) -> {
						if (error)
						{
							setLoading(false);
						}
					},
					200,
					300,
					DelayUIProgresser.schedulerFor(room));
		}
	}

	/**
	 * This tab holds users fetched through room.userList.banlist(). It is created only when the
	 * user can manage bans.
	 */
	private class UsersBanned extends UserCollection
	{
		private RecyclerView list;
		private UsersAdapter adapter;
		private SwipeRefreshLayout refreshLayout;
		private CustomFrameLayout overlay;
		private List<User> bannedList = new ArrayList<>();
		private CustomFragment fragment;
		private boolean loading;
		/**
		 * System.nanoTime() value recorded when the last banlist load completed; null until the
		 * first load, and while it is null the throttle in load is skipped.
		 */
		private Long lastRefreshTime;
		/**
		 * Set by markStale after a kick, ban or close-video from the normal tab, so the next load
		 * ignores the 3 second throttle.
		 */
		private boolean refreshNeeded;

		@Override
		public String getTitle()
		{
			return AppUtils.getString(R.string.chat_room_userlist_ban_title);
		}

		@Override
		public List<User> getUsers()
		{
			return bannedList;
		}

		@Override
		public CustomFragment createFragment()
		{
			if (fragment == null)
			{
				fragment = new CustomFragment();
				fragment.setHandler(new CustomFragment.Handler() {
					@Override
					public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
					{
						return inflater.inflate(R.layout.view_room_users_ban, container, false);
					}

					@Override
					public void onViewCreated(View view, Bundle savedInstanceState)
					{
						list = AppUtils.findView(view, android.R.id.list);
						list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
						adapter = new UsersAdapter(UsersBanned.this);
						list.setAdapter(adapter);
						refreshLayout = AppUtils.findView(view, R.id.swipe_refresh);
						refreshLayout.setColorSchemeResources(R.color.primary, R.color.secondary_figure, R.color.third);
						refreshLayout.setProgressBackgroundColorSchemeResource(R.color.dark);
						// Pull-to-refresh is not forced, so a pull within 3 seconds of the last
						// load just stops the spinner unless the list was marked stale.
						refreshLayout.setOnRefreshListener(() -> load(false, true));
						overlay = AppUtils.findView(view, R.id.blockingOverlay);
						overlay.setBlockTouches(true);
						// Posted to the UI thread so the first banlist load starts after view
						// creation has returned.
						ThreadPool.runOnUiThread(() -> refresh(false));
					}
				});
			}
			return fragment;
		}

		@Override
		public boolean contains(User user)
		{
			if (user == null || bannedList == null)
				return false;
			return bannedList.contains(user);
		}

		@Override
		public void onSelected()
		{
			// Selecting the tab reloads, subject to the same throttle as any other unforced load.
			load(false, false);
		}

		/**
		 * hideIndicatior is true for pull-to-refresh requests, where SwipeRefreshLayout is already
		 * showing its own spinner, so only the overlay is turned on.
		 */
		private void setLoading(boolean value, boolean hideIndicatior)
		{
			if (loading == value)
				return;
			loading = value;
			if (loading)
			{
				if (!hideIndicatior)
					refreshLayout.setRefreshing(true);
				overlay.setVisibility(VISIBLE);
			}
			else
			{
				refreshLayout.setRefreshing(false);
				overlay.setVisibility(GONE);
			}
		}

		public void markStale()
		{
			refreshNeeded = true;
		}

		/**
		 * forceRefresh bypasses the 3 second throttle but not an ongoing load; onScreenRequest
		 * marks a pull gesture whose spinner has to be stopped on every early return.
		 */
		private void load(boolean forceRefresh, boolean onScreenRequest)
		{
			// Until the room is entered the load is queued on pendingAction, which
			// rebuildCollections runs.
			if (!room.isEntered())
			{
				// retried once the collections are rebuilt
				pendingAction = AppUtils.chainActions(pendingAction, () -> refresh(forceRefresh));
				if (onScreenRequest)
				{
					refreshLayout.setRefreshing(false);
				}
				return;
			}
			// skip while loading or when the list was refreshed less than 3 seconds ago
			if (lastRefreshTime != null &&
					(loading ||
					(!forceRefresh && !refreshNeeded &&
					TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastRefreshTime) < 3000L)))
			{
				if (onScreenRequest)
				{
					refreshLayout.setRefreshing(false);
				}
				return;
			}
			FutureTask srcTask = room.userList.banlist();
			DelayUIProgresser.start(
					srcTask,
					() -> setLoading(true, onScreenRequest),
					(t, error) -> {
						if (error)
						{
							setLoading(false, onScreenRequest);
						}

						// The result is read on the error path too; a null result leaves the
						// banned list empty.
						User[] result = (User[])srcTask.getUnchecked();
						refreshLayout.setRefreshing(false);
						lastRefreshTime = System.nanoTime();
						refreshNeeded = false;
						// The list is refreshed in place so the adapter's reference to bannedList
						// stays valid.
						bannedList.clear();
						if (result != null)
							Collections.addAll(bannedList, result);
						// Any open menu on this tab is closed because its user may not be in the
						// new list.
						if (contextMenu != null && contextMenu.collection == this)
							dismissContextMenu();
						if (adapter != null)
						{
							// From the first completed load on, an empty result shows the
							// placeholder row instead of a blank list.
							adapter.showEmpty = true;
							adapter.notifyDataSetChanged();
						}
					},
					200,
					300,
					DelayUIProgresser.schedulerFor(room));
		}

		public void refresh(boolean isForce)
		{
			load(isForce, false);
		}

		public void removeUser(User user)
		{
			// Removes by index so the adapter can animate the removal of that single row.
			int index = bannedList.indexOf(user);
			if (index >= 0)
			{
				bannedList.remove(index);
				adapter.notifyItemRemoved(index);
			}
		}

		public void unban(User user)
		{
			if (!contains(user))
				return;
			// Unban goes through room.userList.forgive, and the user is removed from the list
			// whether or not the task reports an error.
			DelayUIProgresser.start(
					room.userList.forgive(user),
					() -> setLoading(true, false),
					(t, error) -> {
						if (error)
						{
							setLoading(false, false);
						}
						bannedUsers.removeUser(user);
					},
					200,
					300,
					DelayUIProgresser.schedulerFor(room));
		}
	}

	/**
	 * The fields below are set by setup, except normalUsers and bannedUsers, which
	 * rebuildCollections replaces and reset clears.
	 */
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private List<UserCollection> collections;
	private UserCollectionsAdapter collectionsAdapter;
	private ChatRoom room;
	private ChatRoomFragment fragment;
	private UsersNormal normalUsers;
	private UsersBanned bannedUsers;
	/**
	 * Deferred work chained by UsersBanned.load while the room is not entered; rebuildCollections
	 * runs it once and clears it.
	 */
	private AppUtils.Action pendingAction;
	private Event.Listener userAddedListener;
	private Event.Listener userRemovedListener;
	private Event.Listener userMovedListener;
	private Event.Listener collectionsListener;
	private UserProfile userProfile;
	/**
	 * The popup menu currently shown, with its user and collection; it is cleared when the menu is
	 * dismissed.
	 */
	private UserContextMenu contextMenu;

	public RoomUsersView(@SuppressWarnings("NullableProblems") Context context, @SuppressWarnings("NullableProblems") AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Must run before attach and the other methods, which use room, fragment, collections and the
	 * pager. The collections list starts empty and is shared by reference with the adapter, so
	 * tabs appear only after rebuildCollections.
	 */
	public void setup(ChatRoomFragment fragment, Router router)
	{
		this.fragment = fragment;
		this.room = fragment.getChatRoom();
		collections = new ArrayList<>();
		View view = LayoutInflater.from(getContext()).inflate(R.layout.view_room_users, this);
		viewPager = AppUtils.findView(view, R.id.chat_room_users_list_viewpager);
		tabLayout = AppUtils.findView(view, R.id.chat_room_users_list_sliding_tabs);
		collectionsAdapter = new UserCollectionsAdapter(fragment.getChildFragmentManager(), collections);
		viewPager.setAdapter(collectionsAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				// Lets a tab react to being chosen; the banned tab reloads its list here.
				collections.get(position).onSelected();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
		tabLayout.setupWithViewPager(viewPager);
		// With no collections yet, the tab strip starts hidden.
		updateTabVisibility();
	}

	/**
	 * Fragment that hands view creation to a Handler and keeps a map of string tags across
	 * instance-state saves. The Handler is not saved, so a fragment the system recreates has none,
	 * and onCreateView falls back to the default Fragment view.
	 */
	public static class CustomFragment extends Fragment
	{
		public static class Handler
		{
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
			{
				throw null;
			}

			public void onViewCreated(View view, Bundle savedInstanceState)
			{
				throw null;
			}
		}

		public CustomFragment()
		{
			super();
		}

		private static String tagsBundleKey = CustomFrameLayout.class.getSimpleName() + "__TAGS_BUNDLE_KEY__4e015a7b-3748-43c6-a4dd-5195bf3c4ea4";
		private Map<String, String> tags;
		private Handler handler;

		/**
		 * Creates the map lazily, so tags stays null until something is written or restored.
		 */
		private Map<String, String> getTags()
		{
			if (tags == null)
				tags = new HashMap<>();
			return tags;
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Three saved forms are accepted: a missing key restores null tags, an empty string
			// restores an empty map, and anything else is parsed as a JSON object of string
			// values.
			if (savedInstanceState != null)
			{
				String serialized = savedInstanceState.getString(tagsBundleKey, null);
				if (serialized == null)
				{
					tags = null;
				}
				else if ("".equals(serialized))
				{
					tags = new HashMap<>();
				}
				else
				{
					tags = AppUtils.callUnchecked(() -> {
						JSONObject json = new JSONObject(serialized);
						Map<String, String> resultMap = new HashMap<>();
						for (Iterator<String> it = json.keys(); it.hasNext(); )
						{
							String key = it.next();
							resultMap.put(key, json.getString(key));
						}
						return resultMap;
					});
				}
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			String serialized = null;
			if (tags != null)
			{
				// An empty map is saved as an empty string so that restore can tell it apart from
				// having no map, which saves null.
				if (tags.size() == 0)
					serialized = "";
				else
				{
					serialized = AppUtils.callUnchecked(() -> {
						JSONObject json = new JSONObject();
						for (Map.Entry<String, String> it : tags.entrySet())
						{
							// Example: tags holding a single key k mapped to value v is saved as
							// the JSON object {"k":"v"}.
							json.put(it.getKey(), it.getValue());
						}
						return json.toString();
					});
				}
			}
			outState.putString(tagsBundleKey, serialized);
		}

		public void setHandler(Handler handler)
		{
			this.handler = handler;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			if (handler != null)
				return handler.onCreateView(inflater, container, savedInstanceState);
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState)
		{
			super.onViewCreated(view, savedInstanceState);
			if (handler != null)
				handler.onViewCreated(view, savedInstanceState);
		}
	}

	/**
	 * Pager adapter that stamps every fragment it supplies with its own random id. The id is saved
	 * with the pager state and checked on restore, so that fragments the system brings back can be
	 * found and removed.
	 */
	private class UserCollectionsAdapter extends FragmentPagerAdapter
	{
		private String adapterId;
		private final String adapterIdKey = UserCollectionsAdapter.class.getSimpleName() + "__ADAPTER_ID_KEY__80370276-a25a-48ac-8149-af2f6f9859d7";
		private final String parcelableKey = UserCollectionsAdapter.class.getSimpleName() + "__INNER_PARCELABLE_KEY__1b9f96c9-25a1-4436-af65-937f50e263fe";
		private List<UserCollection> collections;
		private FragmentManager fragmentManager;
		private FragmentTransaction transaction;

		public UserCollectionsAdapter(FragmentManager fragmentManager, List<UserCollection> collections)
		{
			super(fragmentManager);
			this.fragmentManager = fragmentManager;
			this.collections = collections;
			// Each adapter instance starts with a new id; restoreState replaces it with the saved
			// one.
			this.adapterId = UUID.randomUUID().toString();
		}

		@Override
		public int getCount()
		{
			return collections.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			CustomFragment fragment = collections.get(position).createFragment();
			AppUtils.checkState(fragment != null);
			// The tag is what restoreState matches against the saved id to find this adapter's
			// fragments.
			fragment.getTags().put(adapterIdKey, this.adapterId);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return collections.get(position).getTitle();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
			// The state is expected to be the Bundle built by saveState, wrapping the base class
			// state under parcelableKey.
			Bundle bundle = (Bundle)state;
			super.restoreState(bundle.getParcelable(parcelableKey), loader);
			adapterId = bundle.getString(adapterIdKey);
			AppUtils.checkState(adapterId != null);

			// fragments restored by the system for this adapter are dropped, they are recreated by the collections
			FragmentManager fm = fragment.getChildFragmentManager();
			List<Fragment> fragments = fm.getFragments();
			if (AppUtils.isNotEmpty(fragments))
			{
				FragmentTransaction transact = null;
				for (Fragment item : fragments)
				{
					CustomFragment customItem = AppUtils.castIfInstance(CustomFragment.class, item);
					if (customItem == null)
						continue;
					String id = customItem.getTags().get(adapterIdKey);
					// Untagged fragments, or those carrying a different adapter's id, are left in
					// place.
					if (!adapterId.equals(id))
						continue;
					if (transact == null)
						transact = fm.beginTransaction();
					transact.remove(item);
				}
				if (transact != null)
					transact.commit();
			}
		}

		@Override
		public Parcelable saveState()
		{
			Parcelable innerState = super.saveState();
			Bundle bundle = new Bundle();
			bundle.putParcelable(parcelableKey, innerState);
			bundle.putString(adapterIdKey, adapterId);
			return bundle;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// The ViewPager passes the fragment objects returned by getItem, and these are never
			// UserCollection instances, so indexOf gives -1 and every notifyDataSetChanged treats
			// each page as gone and asks for its fragment again.
			int index = collections.indexOf(object);
			if (index < 0)
				return POSITION_NONE;
			return index;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Pages are removed rather than detached, and all removals are batched into one
			// transaction that finishUpdate commits.
			if (transaction == null)
				transaction = fragmentManager.beginTransaction();
			transaction.remove((Fragment)object);
		}

		@Override
		public void finishUpdate(ViewGroup container)
		{
			super.finishUpdate(container);
			if (transaction != null)
			{
				// After the base class commits its own transaction, the removals are committed and
				// executed at once, so they are done before any later page is instantiated.
				transaction.commitAllowingStateLoss();
				transaction = null;
				fragmentManager.executePendingTransactions();
			}
		}
	}

	/**
	 * The enabled checks run once, here; the menu only offers commands that pass at this moment,
	 * and false is returned when none do.
	 */
	private boolean showUserMenu(User user, UserCollection collection, View view)
	{
		List<Command> commands = buildCommands(user, collection);
		if (!AppUtils.isNotEmpty(commands))
			return false;
		PopupMenu menu = new PopupMenu(getContext(), view);
		Map<MenuItem, Command> byMenuItem = new HashMap<>();
		Menu menuObject = menu.getMenu();
		for (Command item : commands)
		{
			if (!item.enabled.get())
				continue;
			MenuItem menuItem = menuObject.add(item.title);
			byMenuItem.put(menuItem, item);
		}
		if (byMenuItem.size() == 0)
			return false;

		// Clicked items are matched back to their Command through the map; an unknown item is
		// reported as not handled.
		menu.setOnMenuItemClickListener(menuItem -> {
			Command command = byMenuItem.get(menuItem);
			if (command == null)
				return false;
			command.action.run();
			return true;
		});
		menu.setOnDismissListener(dismissedMenu -> contextMenu = null);
		// Recorded so that list updates and reset can close a menu whose user has left.
		contextMenu = new UserContextMenu();
		contextMenu.user = user;
		contextMenu.collection = collection;
		contextMenu.menu = menu;
		menu.show();
		return true;
	}

	private class UserContextMenu
	{
		private User user;
		private UserCollection collection;
		private PopupMenu menu;
	}

	/**
	 * Full-screen popup showing one user's profile, with a registered-user view when the user has
	 * a username and a guest view otherwise.
	 */
	private class UserProfile
	{
		private User user;
		private PopupWindow window;
		private FrameLayout view;

		public UserProfile(User user)
		{
			this.user = user;
		}

		public void show()
		{
			AppUtils.checkState(user != null);
			window = new PopupWindow(getContext());
			window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			window.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// Focusable and outside-touchable, so touching outside the content or pressing back
			// dismisses the window.
			window.setOutsideTouchable(true);
			window.setFocusable(true);
			window.setBackgroundDrawable(null);
			if (user.hasUsername())
			{
				ProfileCustomView profileCustomView = new ProfileCustomView(getContext());
				profileCustomView.attachPresenter(fragment.getBaseActivity().getMvpDelegate(), user);
				profileCustomView.setCloseAction(() -> window.dismiss());
				profileCustomView.setCloseDrawerAction(() -> {
					fragment.closeDrawer();
				});
				view = profileCustomView;
			}
			else
			{
				ProfileGuestCustomView profileGuestCustomView = new ProfileGuestCustomView(getContext());
				profileGuestCustomView.setUser(user);
				profileGuestCustomView.setCloseAction(() -> window.dismiss());
				view = profileGuestCustomView;
			}

			window.setContentView(view);
			// The window is anchored to the normal tab's list, so that tab's view must already
			// have been created.
			window.showAtLocation(normalUsers.list, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Returns all eleven commands in menu order; whether each appears depends on its enabled
	 * check, which uses the tab identity captured here and the user's state.
	 */
	private List<Command> buildCommands(User user, UserCollection collection)
	{
		List<Command> result = new ArrayList<>();
		AppUtils.checkState(collection != null);
		// Identity checks against the current fields, so a collection that rebuildCollections has
		// replaced matches neither flag.
		final boolean isNormal = collection == normalUsers;
		final boolean isBanned = collection == bannedUsers;
		Command sendGiftCommand = new Command(
				AppUtils.getString(R.string.chat_room_userlist_cmd_send_gift),
				() -> isNormal && !user.isSelf,
				() -> normalUsers.sendGift(user));
		Command closeVideoCommand = new Command(
				AppUtils.getString(R.string.chat_room_userlist_cmd_close_video),
				() -> isNormal && room.userList.canModerateUser(user),
				() -> {
					// Actions check contains again because the user may have left the list between
					// showing the menu and the click.
					if (!normalUsers.contains(user))
						return;
					normalUsers.closeVideo(user);
					// Closing video, kicking and banning all mark the banned tab stale, so its
					// next load is not held back by the 3 second throttle.
					if (bannedUsers != null)
						bannedUsers.markStale();
				});
		Command kickCommand = new Command(AppUtils.getString(R.string.chat_room_userlist_cmd_kick),
				() -> isNormal && room.userList.canKickUser(user),
				() -> {
					if (!normalUsers.contains(user))
						return;
					normalUsers.kickUser(user);
					if (bannedUsers != null)
						bannedUsers.markStale();
				});
		Command banCommand = new Command(AppUtils.getString(R.string.chat_room_userlist_cmd_ban),
				() -> isNormal && room.userList.canBanUser(user),
				() -> {
					if (!normalUsers.contains(user))
						return;
					normalUsers.banUser(user);
					if (bannedUsers != null)
						bannedUsers.markStale();
				});
		Command unbanCommand = new Command(AppUtils.getString(R.string.chat_room_userlist_cmd_unban),
				() -> isBanned && !user.isSelf && room.userList.canModerateNow(),
				() -> {
					bannedUsers.unban(user);
				});
		Command changeNickCommand = new Command(
				AppUtils.getString(R.string.chat_room_userlist_cmd_change_nick),
				() -> isNormal && user.isSelf,
				() -> {
					// Lurkers are sent to the convert dialog instead of the nickname dialog.
					if (room.IsLurker())
					{
						fragment.showConvertFromLurkerDialog();
					}
					else
					{
						fragment.showNicknameDialog(0);
					}
				});
		Command sendPMCommand = new Command(
				AppUtils.getString(R.string.chat_room_userlist_cmd_pm),
				() -> isNormal && !user.isSelf,
				() -> {
					if (!normalUsers.contains(user))
						return;

					if(room.IsLurker())
					{
						fragment.showConvertFromLurkerDialog();
					}
					else
					{
						fragment.openPrivateMessage(user, App.getInstance().IsLogined());
					}
				});
		Command ignoreCommand = new Command(
				AppUtils.getString(R.string.chat_room_userlist_cmd_ignore),
				() -> isNormal && !user.isSelf && !room.userList.isKnownUser(user),
				() -> normalUsers.ignoreUser(user));
		Command unignoreCommand = new Command(
				AppUtils.getString(R.string.chat_room_userlist_cmd_unignore),
				() -> isNormal && !user.isSelf && room.userList.isKnownUser(user),
				() -> normalUsers.unignoreUser(user));
		// Always enabled, on either tab; the action still requires the user to be in the tab the
		// menu came from.
		Command myProfileCommand = new Command(
				AppUtils.getString(R.string.chat_room_userlist_cmd_profile),
				() -> true,
				() -> {
					if (!collection.contains(user))
						return;
					userProfile = new UserProfile(user);
					userProfile.show();
				});
		Command reportAbuseCommand = new Command(
				AppUtils.getString(R.string.chat_room_userlist_cmd_abuse),
				() -> isNormal && !user.isSelf && !room.IsLurker(),
				() -> normalUsers.reportAbuse(user));
		result.add(changeNickCommand);
		result.add(sendGiftCommand);
		result.add(sendPMCommand);
		result.add(closeVideoCommand);
		result.add(kickCommand);
		result.add(banCommand);
		result.add(unbanCommand);
		result.add(ignoreCommand);
		result.add(unignoreCommand);
		result.add(myProfileCommand);
		result.add(reportAbuseCommand);
		return result;
	}

	/**
	 * These three forwarders ignore events while no normal tab exists, for example after reset.
	 */
	private void onUserMoved(int oldPosition, int newPosition)
	{
		if (normalUsers != null)
			normalUsers.onUserMoved(oldPosition, newPosition);
	}

	private void onUserRemoved(int position)
	{
		if (normalUsers != null)
			normalUsers.onUserRemoved(position);
	}

	private void onUserAdded(int position)
	{
		if (normalUsers != null)
			normalUsers.onUserInserted(position);
	}

	/**
	 * Creates new collection objects each time, so every tab gets a new fragment; the banned tab
	 * exists only if moderation is allowed at this point.
	 */
	private void rebuildCollections()
	{
		normalUsers = null;
		bannedUsers = null;
		collections.clear();
		normalUsers = new UsersNormal();
		collections.add(normalUsers);
		if (room.userList.canModerateNow())
		{
			bannedUsers = new UsersBanned();
			collections.add(bannedUsers);
		}
		collectionsAdapter.notifyDataSetChanged();
		tabLayout.setupWithViewPager(viewPager);
		updateTabVisibility();
		// The action is read and cleared before it runs, so anything it queues again, such as a
		// load deferred once more because the room is not entered, waits for the next rebuild.
		AppUtils.Action pendingAction = this.pendingAction;
		if (pendingAction != null)
		{
			this.pendingAction = null;
			pendingAction.run();
		}
	}

	/**
	 * Each listener is removed from the event it was added to and its field is cleared, so a later
	 * attach registers it again.
	 */
	private void removeListeners()
	{
		if (userAddedListener != null)
		{
			room.userList.changed.remove(userAddedListener);
			userAddedListener = null;
		}

		if (userRemovedListener != null)
		{
			room.userList.removed.remove(userRemovedListener);
			userRemovedListener = null;
		}

		if (userMovedListener != null)
		{
			room.userList.moved.remove(userMovedListener);
			userMovedListener = null;
		}

		if (collectionsListener != null)
		{
			fragment.roomEvents.remove(collectionsListener);
			collectionsListener = null;
		}
	}

	public void detach()
	{
		removeListeners();
	}

	/**
	 * The fields keep the listener objects so removeListeners can pass the same instances back;
	 * the null checks make repeated attach calls register each listener only once.
	 */
	private void addListeners()
	{
		if (userAddedListener == null)
		{
			userAddedListener = (object, event, arg) -> onUserAdded((Integer)arg);
			room.userList.changed.addWeak(userAddedListener);
		}
		if (userRemovedListener == null)
		{
			userRemovedListener = (object, event, arg) -> onUserRemoved((Integer)arg);
			room.userList.removed.addWeak(userRemovedListener);
		}
		if (userMovedListener == null)
		{
			userMovedListener = (object, event, arg) -> {
				// A move event carries a list of two positions, old then new; any other size is
				// ignored.
				List<Integer> args = (List<Integer>)arg;
				if (args.size() == 2)
					onUserMoved(args.get(0), args.get(1));
			};
			room.userList.moved.addWeak(userMovedListener);
		}
		if (collectionsListener == null)
		{
			// Each room event rebuilds every tab.
			collectionsListener = (object, event, arg) -> rebuildCollections();
			fragment.roomEvents.addWeak(collectionsListener);
		}
	}

	public void attach()
	{
		addListeners();
	}

	/**
	 * Leaves the view with no tabs until the next rebuildCollections; the menu is closed first so
	 * no command runs against removed collections.
	 */
	public void reset()
	{
		dismissContextMenu();
		normalUsers = null;
		bannedUsers = null;
		collections.clear();
		collectionsAdapter.notifyDataSetChanged();
		tabLayout.setupWithViewPager(viewPager);
		updateTabVisibility();
	}

	private void dismissContextMenu()
	{
		if (contextMenu == null)
			return;
		contextMenu.menu.dismiss();
		contextMenu = null;
	}

	private void updateTabVisibility()
	{
		// The tab strip is shown only when there are at least two tabs, so a user who cannot
		// moderate sees just the plain list.
		if (collections.size() > 1)
		{
			tabLayout.setVisibility(VISIBLE);
		}
		else
		{
			tabLayout.setVisibility(GONE);
		}
	}
}
