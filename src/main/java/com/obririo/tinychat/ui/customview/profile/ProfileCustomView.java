/*
 * A profile panel that a ProfilePresenter fills with the avatar, bio, info, subscription badge,
 * achievement and gift grid. The host sets the close actions and then calls
 * attachPresenter(parentDelegate, user). That call builds and attaches the MvpDelegate, which
 * gives the presenter field its ProfilePresenter through the binder. It then wires the close
 * clicks and asks the presenter to load the user's profile. The presenter drives the ProfileView
 * setters and the progress spinner. When the view leaves the window, it saves the delegate state
 * and detaches from the presenter.
 */
package com.obririo.tinychat.ui.customview.profile;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import moxy.MvpDelegate;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obririo.tinychat.bll.User;
import com.obririo.tinychat.dal.LoginGiftDataEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.adapter.ProfileGiftAdapter;
import com.obririo.tinychat.presentation.presenter.profile.ProfilePresenter;
import com.obririo.tinychat.presentation.view.profile.ProfileView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ProfileCustomView extends FrameLayout implements ProfileView {

   /**
    * This field is null until attachPresenter runs the delegate's onCreate, which lets
    * ProfileCustomView$$PresentersBinder assign it.
    */
   ProfilePresenter presenter;

   /**
    * getMvpDelegate reads this only once, when it creates the delegate, so it must be set before
    * that first call.
    */
   private MvpDelegate parentDelegate;

   private TextView bio;
   private TextView info;
   private TextView noGiftInfo;
   private TextView nickname;
   private ImageButton closeButton;
   private TextView subscription;
   private CircleImageView avatar;
   private ProgressBar progress;
   private ImageView achieve;
   private ProgressBar achieveProgress;
   private FrameLayout container;
   private FrameLayout achieveArea;
   private RecyclerView giftContainer;
   /**
    * Each action runs at most once, because close and closeDrawer clear it after running it. A new
    * action must be set before the view can close again.
    */
   private AppUtils.Action closeAction;
   private AppUtils.Action closeDrawerAction;
   private User user;

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // The state is saved first, and only then does this view detach from the presenter.
      getMvpDelegate().onSaveInstanceState();
      getMvpDelegate().onDetach();
   }

   public ProfileCustomView(Context context) {
      super(context);
      initViews();
   }

   private void setupListeners() {
      // The backdrop and the close button both lead to close, and the null check there means the
      // action runs only once even if both are tapped.
      container.setOnClickListener(v -> close());
      closeButton.setOnClickListener(v -> close());
      // Depends on attachPresenter having stored user, and on the delegate having bound presenter,
      // before this call.
      presenter.loadProfile(user);
   }

   private void initViews() {
      // When inflate is given this view as the root, it attaches the layout to it and returns the
      // view itself, so findView searches this view's children.
      View rootView =
         LayoutInflater.from(getContext()).inflate(R.layout.view_profile, this);

      container = AppUtils.findView(rootView, R.id.profileV_container);
      closeButton = AppUtils.findView(rootView, R.id.profileV_close);
      nickname = AppUtils.findView(rootView, R.id.profileV_nickname);
      subscription = AppUtils.findView(rootView, R.id.profileV_subscription);
      achieveProgress = AppUtils.findView(rootView, R.id.profileV_achieve_progress);
      avatar = AppUtils.findView(rootView, R.id.profileV_avatar);
      achieveArea = AppUtils.findView(rootView, R.id.profileV_achieve_area);
      achieve = AppUtils.findView(rootView, R.id.profileV_achieve);
      bio = AppUtils.findView(rootView, R.id.profileV_bio);
      info = AppUtils.findView(rootView, R.id.profileV_info);
      noGiftInfo = AppUtils.findView(rootView, R.id.profileV_no_gift_info);
      TextView giftAreaTitle = AppUtils.findView(rootView, R.id.profileV_gift_area_title);
      giftContainer = AppUtils.findView(rootView, R.id.profileV_gift_container);
      progress = AppUtils.findView(rootView, R.id.profileV_progress);
   }

   @Override
   public void close() {
      // Clearing the action after running it means a later tap does nothing until setCloseAction
      // is called again.
      if (closeAction != null) {
         closeAction.run();
         closeAction = null;
      }
   }

   @Override
   public void closeDrawer() {
      if (closeDrawerAction != null) {
         closeDrawerAction.run();
         closeDrawerAction = null;
      }
   }

   public MvpDelegate<ProfileView> getMvpDelegate() {

      if (mvpDelegate != null) {
         return mvpDelegate;
      }

      mvpDelegate = new MvpDelegate<>(this);
      // The child delegate is keyed by the view id as text; for example, id 42 gives "42" and an
      // unset id gives "-1".
      mvpDelegate.setParentDelegate(parentDelegate, String.valueOf(getId()));

      return mvpDelegate;
   }

   private MvpDelegate<ProfileView> mvpDelegate;

   @Override
   public void setAvatarImg(String url) {
      // Each call below configures the same Glide builder, and into starts the load. The original
      // source is cached on disk, center-cropped and shown without the fade-in.
      DrawableRequestBuilder<String> dri = Glide.with(getContext()).load(url);
      dri.diskCacheStrategy(DiskCacheStrategy.SOURCE);
      dri.centerCrop();
      dri.dontAnimate();
      dri.into(avatar);
   }

   @Override
   public void setBio(String text) {
      // TextUtils.isEmpty counts both null and "" as empty, so either one hides the bio instead of
      // showing an empty line.
      if (!TextUtils.isEmpty(text)) {
         bio.setText(text);
         bio.setVisibility(VISIBLE);
      } else {
         bio.setVisibility(GONE);
      }
   }

   public void setCoins(String coins) {

   }

   public void setCloseAction(AppUtils.Action closeAction) {
      this.closeAction = closeAction;
   }

   public void setCloseDrawerAction(AppUtils.Action closeDrawerAction) {
      this.closeDrawerAction = closeDrawerAction;
   }

   @Override
   public void setInfo(String text) {
      // Uses the same rule as setBio: null or empty text hides the line.
      if (!TextUtils.isEmpty(text)) {
         info.setText(text);
         info.setVisibility(VISIBLE);
      } else {
         info.setVisibility(GONE);
      }
   }

   @Override
   public void setRoomName(String roomName) {
      nickname.setText(roomName);
   }

   /**
    * The order matters here. parentDelegate has to be set before getMvpDelegate builds the
    * delegate, and onCreate has to bind the presenter before setupListeners uses it together with
    * user.
    */
   public void attachPresenter(MvpDelegate parentDelegate, User user) {
      this.parentDelegate = parentDelegate;
      getMvpDelegate().onCreate();
      getMvpDelegate().onAttach();
      this.user = user;
      setupListeners();
   }

   @Override
   public void stopProgress() {
      progress.setVisibility(GONE);
   }

   @Override
   public void startProgress() {
      progress.setVisibility(VISIBLE);
   }

   @Override
   public void setSubscription(String text, int backgroundRes, boolean visible) {
      if (visible) {
         subscription.setVisibility(VISIBLE);
         subscription.setText(text);
         subscription.setBackgroundResource(backgroundRes);
         subscription.setTextColor(AppUtils.getColorResource(R.color.deep_dark));
      }
   }

   @Override
   public void setAchieve(String url, int progress) {
      // When a URL is given, the achievement area appears only after Glide reports the image
      // ready. A failed load leaves the area's visibility as it was.
      if (!TextUtils.isEmpty(url)) {
         DrawableRequestBuilder<String> request = Glide.with(getContext()).load(url);
         request.listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
               // Returning false keeps Glide's default handling for a failed load.
               return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
               achieveArea.setVisibility(VISIBLE);
               // Returning false lets Glide still put the drawable into the achieve view.
               return false;
            }
         });
         request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
         request.centerCrop();
         request.dontAnimate();
         request.into(achieve);
      } else {
         achieveArea.setVisibility(GONE);
      }
      // A progress of zero or below hides the bar. For example, 0 hides it, while 40 shows it at
      // 40.
      if (progress > 0) {
         achieveProgress.setVisibility(VISIBLE);
         // The animated overload exists from API 24, but it is used only above N, that is, from
         // API 25. Lower levels set the value directly.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            achieveProgress.setProgress(progress, true);
         } else {
            achieveProgress.setProgress(progress);
         }
      } else {
         achieveProgress.setVisibility(GONE);
      }
   }

   @Override
   public void setGifts(List<LoginGiftDataEntity> gifts, boolean hasAllGifts, String userName) {
      // When not every gift is owned, the grid shrinks to the width of one cell: the background
      // size plus a margin on each side. For example, 80px + 2×8px = 96px.
      if (!hasAllGifts) {
         noGiftInfo.setVisibility(VISIBLE);
         noGiftInfo.setText(String.format(AppUtils.getString(R.string.profileV_gift_no_gift), userName));
         int giftContainerWidth = AppUtils.getDimensionPixelSize(R.dimen.giftImageP_background_size)
            + AppUtils.getDimensionPixelSize(R.dimen.giftImageP_margin) * 2;
         giftContainer.getLayoutParams().width = giftContainerWidth;
      } else {
         noGiftInfo.setVisibility(GONE);
         giftContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
      }
      // The grid then moves with the enclosing scroll instead of taking part in nested scrolling
      // on its own.
      giftContainer.setNestedScrollingEnabled(false);
      GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
      layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
         @Override
         public int getSpanSize(int position) {
            // A single gift spans all 3 columns and fills the row. With 0 or 2 or more gifts, each
            // item takes one column; the gifts list is read at layout time.
            if (gifts.size() == 1) {
               return 3;
            }
            return 1;
         }
      });
      giftContainer.setLayoutManager(layoutManager);
      // The adapter receives the presenter as well as the gift list.
      ProfileGiftAdapter adapter = new ProfileGiftAdapter(gifts, presenter);
      giftContainer.setAdapter(adapter);
   }
}
