/*
 * A reduced profile panel for a guest that shows only a nickname and an avatar, with no presenter.
 * The host sets a close action and then calls setUser. setUser stores the user and binds the data
 * and the click listeners. Until setUser is called, taps on the panel do nothing.
 */
package com.obririo.tinychat.ui.customview.profile;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obririo.tinychat.bll.User;
import com.obririo.tinychat.os.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileGuestCustomView extends FrameLayout {

   private TextView nickname;
   private ImageButton closeButton;
   private CircleImageView avatar;
   private FrameLayout container;
   private AppUtils.Action closeAction;
   private User user;

   public ProfileGuestCustomView(Context context) {
      super(context);
      initViews();
   }

   /**
    * The listeners are only attached here, so this must run after initViews has found the views.
    */
   private void bindUserData() {
      container.setOnClickListener(v -> dispatchClose());
      closeButton.setOnClickListener(v -> dispatchClose());
      // user must be non-null, since its nickname and avatar URL are read directly.
      nickname.setText(user.nickname);
      DrawableRequestBuilder<String> dri = Glide.with(getContext()).load(user.userAvatarUrl);
      dri.diskCacheStrategy(DiskCacheStrategy.SOURCE);
      dri.centerCrop();
      dri.dontAnimate();
      // The avatar loads the same way as in ProfileCustomView: source disk cache, center crop and
      // no fade-in.
      dri.into(avatar);
   }

   private void initViews() {
      View rootView =
            LayoutInflater.from(getContext()).inflate(R.layout.view_profile_guest, this);
      container = AppUtils.findView(rootView, R.id.profileV_container);
      closeButton = AppUtils.findView(rootView, R.id.profileV_close);
      nickname = AppUtils.findView(rootView, R.id.profileV_nickname);
      avatar = AppUtils.findView(rootView, R.id.profileV_avatar);
   }

   public void setCloseAction(AppUtils.Action closeAction) {
      this.closeAction = closeAction;
   }

   /**
    * Each call rebinds the listeners and reloads the avatar for the new user.
    */
   public void setUser(User user) {
      this.user = user;
      bindUserData();
   }

   /**
    * Runs the close action once and then clears it, so repeated taps are ignored.
    */
   private void dispatchClose() {
      if (closeAction != null) {
         closeAction.run();
         closeAction = null;
      }
   }
}
