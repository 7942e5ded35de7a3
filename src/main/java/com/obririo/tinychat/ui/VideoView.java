/*
 * Builds the tile for one user's broadcast. It inflates the tile layout, shows the nickname, a
 * tier badge, an achievement image fetched on a background thread and a publish-status line, and
 * hosts a VideoStreamView surface. attach() registers the layout, user-list and (for the local
 * user) publish-status listeners, re-resolves the user by broadcastPath and creates a fresh
 * surface; detach() removes the same listeners. Each layout change rescales the overlays on the UI
 * thread. Small bit-flag fields record which overlays are ready, so nothing is shown before the
 * first layout.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.bll.User;
import com.obririo.tinychat.bll.VideoViewManager;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.os.ThreadPool;

import java.net.URL;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoView extends FrameLayout implements View.OnClickListener {

	public interface OnSelectListener {
		void onSelected(VideoView videoView);
	}

	private static final Logger LOG = LoggerFactory.getLogger(VideoView.class);
	public ViewGroup parent;
	public User user;
	public long randomId = new Random().nextLong();

	/**
	 * Bit 0x4 means approved and bit 0x2 means the tile has been laid out once. The tile starts
	 * approved; the status line can appear only once laid out and not approved.
	 */
	private int approvalFlags = 0x4;
	/**
	 * Bit 0x4 marks that the user has a badge and bit 0x2 that the badge has been sized after a
	 * layout. frameFlags uses the same two bits for the achievement image.
	 */
	private int badgeFlags;

	private FrameLayout holder;
	private TextView nicknameView;
	private TextView statusView;
	private ProgressBar progressBar;

	private ImageView badgeView;
	private ViewGroup achievementHolder;
	private ImageView achievementView;

	private boolean selected = false;

	private View.OnLayoutChangeListener layoutChangeListener;
	private Event.Listener userListListener;
	private Event.Listener publishStatusListener;

	private VideoStreamView surface;
	private OnSelectListener selectListener;

	private ChatRoom chatRoom;
	private VideoViewManager manager;
	private Context context;

	private int frameFlags;
	private Bitmap achievementBitmap;

	private String statusText;

	private int resizeCount = 0;

	public VideoView(Context context, VideoViewManager manager, ChatRoom chatRoom, User user) {

		super(context);

		LOG.trace("new VideoView for user:" + user.nickname);

		this.chatRoom = chatRoom;
		this.manager = manager;
		this.user = user;
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.part_video_view, this, true);
		holder = AppUtils.findView(this, R.id.video_view_holder);
		nicknameView = AppUtils.findView(this, R.id.video_view_nicktv);
		statusView = AppUtils.findView(this, R.id.video_view_status_info);
		progressBar = AppUtils.findView(this, R.id.progress);

		badgeView = AppUtils.findView(this, R.id.video_view_badge);

		achievementHolder = AppUtils.findView(this, R.id.video_view_achievement_holder);
		achievementView = AppUtils.findView(this, R.id.video_view_achievement);

		setNickname(user.nickname);

		// Layout changes are reposted to the UI thread, so rescaling runs after the current layout
		// pass. Nickname and status text scale by computeScale; the badge and achievement are
		// sized from the tile's own dimensions.
		layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> ThreadPool.runOnUiThread(() -> {

            resizeCount++;

			float scale = computeScale();

			updateNicknameSize(scale);
			updateStatusSize(scale);

			updateBadge();
			updateAchievement();
		});

		// The event data is a List whose second element is an Integer, used to fetch the moved
		// user from the user list. A list of any other size is ignored. The user object is
		// replaced only when its broadcastPath matches this tile's.
		userListListener = (sender, eventName, data) -> {
			List parms = (List) data;
			if (parms.size() != 2) {
				return;
			}

			Integer id = (Integer) parms.get(1);

			User updated = this.chatRoom.userList.getUsers().get(id);

			if (TextUtils.equals(this.user.broadcastPath, updated.broadcastPath)) {
				this.user = updated;
				updateProgress();
			}
		};

		statusView.setVisibility(View.GONE);

		// Only the local user's tile shows publish status. Its listener is created here but added
		// only in registerListeners.
		if (user.isSelf) {
			updateStatus(chatRoom.getSelfBroadcastPublishStatus());
			publishStatusListener = (sender, eventName, data) -> updateStatus((Integer) data);
		}

		setOnClickListener(this);

		nicknameView.setVisibility(View.GONE);

		nicknameView.setShadowLayer(
				AppUtils.getDimensionPixelSize(R.dimen.part_video_view_nickname_shadow_radius), 0,
				AppUtils.getDimensionPixelSize(R.dimen.part_video_view_nickname_shadow_dy),
				AppUtils.getColorResource(R.color.deep_dark));

		badgeView.setVisibility(View.GONE);

		// Tiers are checked from highest to lowest, so a user who is both extreme and pro gets the
		// extreme badge. The badge stays hidden until the first layout sizes it.
		Integer badgeDrawable = null;

		if (user.isExtreme()) {
			badgeDrawable = R.drawable.badge_extreme;
		} else if (user.isPro()) {
			badgeDrawable = R.drawable.badge_pro;
		} else if (user.isGold()) {
			badgeDrawable = R.drawable.badge_gold;
		}

		if (badgeDrawable != null) {
			badgeView.setBackgroundResource(badgeDrawable);
			badgeFlags = AppUtils.addFlags(badgeFlags ,4);
		} else {
			badgeFlags = AppUtils.clearFlags(badgeFlags, 4);
		}

		achievementHolder.setVisibility(View.GONE);
		// A non-empty achievement is treated as a URL. Downloading and decoding run on a pool
		// thread, and any exception leaves the achievement hidden.
		if (!AppUtils.isEmptyText(user.achievement)) {

			ThreadPool.execute(() -> {

				try {

					achievementBitmap = BitmapFactory.decodeStream(new URL(user.achievement).openConnection().getInputStream());
					// Data that is no image decodes to null, and the achievement stays hidden.
					if (achievementBitmap == null)
						return;

					ThreadPool.runOnUiThread(() -> {

						achievementView.setImageBitmap(achievementBitmap);

						frameFlags = AppUtils.addFlags(frameFlags, 0x4);

						// Before the first layout the view has no size, so the layout listener
						// calls updateAchievement later instead.
						if (resizeCount > 0) {
							updateAchievement();
						}
					});

				} catch (Exception e) {
				}
			});
		}
	}

	private float computeScale() {
		int width = getWidth();

		// Example: on a portrait screen 1080 px wide, a 540 px tile gives 0.5. In landscape the
		// base is 70% of the screen width, so 1920 px gives 1344, and a 672 px tile gives 0.5.
		float initialWidth = AppUtils.isLandscape() ? (float)AppUtils.screenSize.x * 0.7f : (float)AppUtils.screenSize.x;
		return ((float)width / initialWidth);
	}

	private void updateAchievement() {

		if (!AppUtils.hasFlags(frameFlags, 0x4))
			return;

		int minAchievementSize = AppUtils.dpToPxRound(15);
		int maxAchievementSize = AppUtils.dpToPxRound(30);

		// The target is 12% of the tile's shorter side, clamped to 15..30 dp. A 400x600 px tile
		// gives 48 px, which stays inside the range at a density where 15 dp is 45 px and 30 dp is
		// 90 px.
		int achievementSize = (int)(Math.min(getWidth(), getHeight()) * 0.12);

		if (achievementSize < minAchievementSize)
			achievementSize = minAchievementSize;
		else if (achievementSize > maxAchievementSize)
			achievementSize = maxAchievementSize;

		// A uniform scale that fits the bitmap's larger side into the target square. A 96x64
		// bitmap with a 48 px target gives min(0.5, 0.75) = 0.5.
		float scale = Math.min((float)achievementSize / achievementBitmap.getWidth(), (float)achievementSize / achievementBitmap.getHeight());

        // Scale and layout params are rewritten only when the scale changed, which avoids a new
        // layout request on every pass.
        if (achievementView.getScaleX() == scale && achievementView.getScaleY() == scale) {
            // dont set same thing
	    } else {

            achievementView.setScaleX(scale);
            achievementView.setScaleY(scale);

            // The holder is set to the square's diagonal, the target times the square root of 2,
            // so 48 px gives 67 px.
            int achievementFrameSize = (int) (achievementSize * Math.sqrt(2));

            ViewGroup.LayoutParams achLP = achievementHolder.getLayoutParams();
            achLP.width = achievementFrameSize;
            achLP.height = achievementFrameSize;

            achievementHolder.setLayoutParams(achLP);
        }

		frameFlags = AppUtils.addFlags(frameFlags, 0x2);

		updateAchievementVisibility();
	}

	private void updateBadge() {

		if (!AppUtils.hasFlags(badgeFlags, 0x4))
			return;

		int minBadgeSize = AppUtils.dpToPxRound(19);
		int maxBadgeSize = AppUtils.dpToPxRound(63);

		// The badge is 17% of the shorter side, clamped to 19..63 dp. Layout params are reassigned
		// only when the size differs, which avoids a relayout.
		int badgeSize = (int)(Math.min(getWidth(), getHeight()) * 0.17);

		if (badgeSize < minBadgeSize)
			badgeSize = minBadgeSize;
		else if (badgeSize > maxBadgeSize)
			badgeSize = maxBadgeSize;


		ViewGroup.LayoutParams bdLP = badgeView.getLayoutParams();
		if (bdLP.width != badgeSize || bdLP.height != badgeSize) {
			bdLP.width = badgeSize;
			bdLP.height = badgeSize;

			badgeView.setLayoutParams(bdLP);
		}

        badgeFlags = AppUtils.addFlags(badgeFlags, 0x2);

		badgeView.setVisibility(View.VISIBLE);
	}

	private void updateProgress() {
		// Only a broadcasting user changes the spinner: it is hidden once viewed and shown while
		// not viewed. Otherwise it keeps its previous state.
		if (user.isBroadcasting) {
			if (user.isViewed) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateAchievementVisibility() {

		if (!AppUtils.hasFlags(frameFlags, 0x2)) {
			achievementHolder.setVisibility(View.GONE);
		} else {
			// The achievement is shown only when it is both sized (0x2) and loaded (0x4).
			achievementHolder.setVisibility(AppUtils.hasFlags(frameFlags, 0x4) ? View.VISIBLE : View.GONE);
		}
	}

	private void updateStatusVisibility() {
		if (!AppUtils.hasFlags(approvalFlags, 0x2)) {
			statusView.setVisibility(View.GONE);
		} else {
			// Once laid out, the status line is hidden when approved (0x4) and shown otherwise.
			statusView.setVisibility(AppUtils.hasFlags(approvalFlags, 0x4) ? View.GONE : View.VISIBLE);
		}
	}

	private void handleTap() {

		// Selection needs a subscribed current user and is skipped entirely when YouTube is
		// enabled. parent must have been set through setParent, because the tile removes itself
		// from it before notifying the select listener.
		if (chatRoom.getCurrentUser().isSubscriber()){
			if (!chatRoom.getIsYoutubeEnabled()){
				toggleSelected();

				parent.removeView(this);
				parent = null;

				if (selectListener != null) {
					selectListener.onSelected(this);
				}
			}

		} else {
			chatRoom.showSubscriptionDialog(1);
		}
	}

	private void registerListeners() {

		addOnLayoutChangeListener(layoutChangeListener);

		chatRoom.userList.moved.add(userListListener);

		if (publishStatusListener != null) {
			chatRoom.getPublishStatusEvent().add(publishStatusListener);
		}
	}

	private void unregisterListeners() {

		if (publishStatusListener != null) {
			chatRoom.getPublishStatusEvent().remove(publishStatusListener);
		}

		chatRoom.userList.moved.remove(userListListener);

		removeOnLayoutChangeListener(layoutChangeListener);
	}

	public void detach() {

		unregisterListeners();
	}

	public void attach() {

		registerListeners();

		// The user may have been replaced while the tile was detached. The last entry with the
		// same broadcastPath wins, and the old object is kept if none match.
		for (User u : chatRoom.userList.getUsers()) {
			if (TextUtils.equals(u.broadcastPath, user.broadcastPath)) {
				user = u;
			}
		}

		attachSurface(context);
	}

	public void removeFromParent() {
		if (parent == null) {
			return;
		}

		parent.removeView(this);
		parent = null;
	}

	public void toggleSelected() {
		selected = !selected;
	}

	public boolean getSelected() {
		return selected;
	}

	public VideoStreamView getSurface() {
		return surface;
	}

	@Override
	public void onClick(View view) {

		handleTap();
	}

	public void setApproved(boolean approved) {

		if (approved) {
			approvalFlags = AppUtils.addFlags(approvalFlags, 0x4);
		} else {
			approvalFlags = AppUtils.clearFlags(approvalFlags, 0x4);
		}

		updateStatusVisibility();
	}

	public void setError(String message) {

		AppUtils.showToast(nicknameView.getText() + ": " + message);
	}

	public void setModerating(boolean moderating) {

		if (moderating) {
			AppUtils.showToastResource(R.string.toasts_chatroom_green_started);
		} else {
			AppUtils.showToastResource(R.string.toasts_chatroom_green_allowed);
		}

		setApproved(!moderating);
	}

	public void setNickname(String nickname) {
		if (nicknameView != null) {
			nicknameView.setText(nickname);
		}
	}

	public void setOnSelectListener(OnSelectListener selectListener) {
		this.selectListener = selectListener;
	}

	public void setParent(ViewGroup group) {

		// A null group is ignored and the tile stays where it is. Otherwise the tile is first
		// removed from its old parent, because Android refuses to add a view that already has a
		// parent.
		if (group == null) {
			return;
		}

		removeFromParent();

		group.addView(this);
		parent = group;
	}

	private void updateNicknameSize(float scale) {
		// At a scale of 0.3 or below, the nickname is hidden rather than shrunk. Scale 0.5 halves
		// the nickname dimension.
		if (scale > 0.3f) {
			float textSize = getResources().getDimension(R.dimen.part_video_view_nickname) * scale;
			nicknameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			nicknameView.setVisibility(View.VISIBLE);
		} else {
			nicknameView.setVisibility(View.GONE);
		}
	}

	private void attachSurface(Context context) {
		if (surface != null) {
			// Any previous surface is replaced, so each attach gets a new VideoStreamView with
			// empty buffers.
			holder.removeView(surface);
		}

		surface = new VideoStreamView(context);
		surface.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Index 0 makes the surface holder's first child, so it is drawn beneath any later
		// children.
		holder.addView(surface, 0);
		updateProgress();
		manager.fireViewSelected(this);
	}

	private void updateStatusSize(float scale) {

		float textSize = getResources().getDimension(R.dimen.part_video_view_not_approved) * scale;
		statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// Sizing the status marks the first layout; only after that can the status line become
		// visible.
		approvalFlags = AppUtils.addFlags(approvalFlags, 0x2);
		updateStatusVisibility();
	}

	// 0 = not approved, 1 = waiting for a slot, anything else = in chat
	private void updateStatus(int status) {
		if (status == 0) {
			statusText = AppUtils.getString(R.string.video_view_not_approved);
			approvalFlags = AppUtils.clearFlags(approvalFlags, 0x4);
		} else if (status == 1) {
			statusText = AppUtils.getString(R.string.video_view_waiting_slot);
			approvalFlags = AppUtils.clearFlags(approvalFlags, 0x4);
		} else {
			statusText = "";
			approvalFlags = AppUtils.addFlags(approvalFlags, 0x4);
		}

		statusView.setText(statusText);

		// Unlike updateStatusVisibility, visibility here follows whether statusText is empty. This
		// matches the approval bit set just above.
		if (!AppUtils.hasFlags(approvalFlags, 0x2)) {
			statusView.setVisibility(View.GONE);
		} else {
			statusView.setVisibility(TextUtils.isEmpty(statusText) ? View.GONE : View.VISIBLE);
		}
	}
}
