/*
 * Shows the signed-in user's profile: nickname, avatar, subscription bubble, achievement badge
 * with a progress bar, bio, info, coin balance and a grid of gifts. The presenter fills the screen
 * through the setter methods. User actions go back to it: the subscription bubble calls
 * openSubscriptions, the balance area calls openCoins, and the toolbar's sign-out item calls
 * signOut. Views are looked up in onCreateView and wired in onViewCreated, so setters must run
 * after the view exists.
 */
package com.obririo.tinychat.ui.fragment.profile;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.dal.LoginGiftDataEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.adapter.ProfileGiftAdapter;
import com.obririo.tinychat.presentation.presenter.profile.SelfProfilePresenter;
import com.obririo.tinychat.presentation.view.profile.SelfProfileView;
import com.obririo.tinychat.ui.fragment.MvpFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class SelfProfileFragment extends MvpFragment implements SelfProfileView {

    /**
     * Package-private so the presenter binder in this package can assign it.
     */
    SelfProfilePresenter presenter;

    private ProgressBar progressBar;
    private TextView coinsAmount;
    private TextView nickname;
    private LinearLayout subscriptionBubble;
    private TextView subscription;
    private ImageView subscriptionEdit;

    private ProgressBar achieveProgress;
    private CircleImageView avatar;
    private FrameLayout achieveArea;
    private ImageView achieveImage;
    private TextView bio;
    private TextView info;
    private RecyclerView giftContainer;
    private LinearLayout balanceArea;

    public static SelfProfileFragment newInstance() {
        return new SelfProfileFragment();
    }

    @Override
    public void stopProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void setCoins(String coins) {
        coinsAmount.setText(coins);
    }

    @Override
    public void setAvatarImg(String avatarURI) {
        final DrawableRequestBuilder<String> requestBuilder = Glide.with(getContext())
                .load(avatarURI);
        // SOURCE keeps the downloaded original on disk, and dontAnimate makes the image appear
        // without a crossfade.
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        requestBuilder.centerCrop();
        requestBuilder.dontAnimate();
        requestBuilder.into(avatar);
    }

    @Override
    public void setBio(String bioStr) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one hides the view instead
        // of showing blank text.
        if (!TextUtils.isEmpty(bioStr)) {
            bio.setText(bioStr);
            bio.setVisibility(View.VISIBLE);
        } else {
            bio.setVisibility(View.GONE);
        }
    }

    @Override
    public void setInfo(String infoStr) {
        // As with bio, a null or empty string hides the field.
        if (!TextUtils.isEmpty(infoStr)) {
            info.setText(infoStr);
            info.setVisibility(View.VISIBLE);
        } else {
            info.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRoomName(String roomname) {
        nickname.setText(roomname);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection follows super.onAttach, so dependencies exist before the view is built.
        TinychatApplication.graph.injectSelfProfileFragment(this);
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        // The sign-out item is consumed here by returning true, and every other item falls through
        // to the base handling.
        switch (item.getItemId()) {
            case R.id.menu_profile_sign_out:
                presenter.signOut();
                return true;
            default:
                return super.handleMenuItem(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasToolbar(true);
        setTitle(AppUtils.getString(R.string.profileV_title));
        final View view = inflater.inflate(R.layout.fragment_self_profile, container, false);
        nickname = AppUtils.findView(view, R.id.profileV_nickname);
        subscriptionBubble = AppUtils.findView(view, R.id.profileV_subscription_bubble);
        subscription = AppUtils.findView(view, R.id.profileV_subscription);
        subscriptionEdit = AppUtils.findView(view, R.id.profileV_subscription_edit);
        achieveProgress = AppUtils.findView(view, R.id.profileV_achieve_progress);
        avatar = AppUtils.findView(view, R.id.profileV_avatar);
        achieveArea = AppUtils.findView(view, R.id.profileV_achieve_area);
        achieveImage = AppUtils.findView(view, R.id.profileV_achieve);
        bio = AppUtils.findView(view, R.id.profileV_bio);
        info = AppUtils.findView(view, R.id.profileV_info);
        giftContainer = AppUtils.findView(view, R.id.profileV_gift_container);
        balanceArea = AppUtils.findView(view, R.id.profileV_balance_area);
        coinsAmount = AppUtils.findView(view, R.id.profileV_coins_amount);
        progressBar = AppUtils.findView(view, R.id.profileV_progress);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached here because the views were only found in onCreateView.
        subscriptionBubble.setOnClickListener(v -> presenter.openSubscriptions());
        balanceArea.setOnClickListener(v -> presenter.openCoins());
    }

    @Override
    public void configureToolbar(Toolbar toolbar) {
        // Inflating first means the profile menu items already exist when the base configuration
        // runs.
        toolbar.inflateMenu(R.menu.profile);
        super.configureToolbar(toolbar);
    }

    @Override
    public void startProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setSubscription(String subscriptionText, int subscriptionBackground, boolean canOpenSubscriptions) {
        subscription.setVisibility(View.VISIBLE);
        subscription.setText(subscriptionText);
        subscriptionBubble.setBackgroundResource(subscriptionBackground);
        // Only the false case changes the text colour and hides the edit icon, and a later call
        // with true does not restore either of them on this view.
        if (!canOpenSubscriptions) {
            subscription.setTextColor(AppUtils.getColorResource(R.color.deep_dark));
            subscriptionEdit.setVisibility(View.GONE);
        }
    }

    @Override
    public void setAchieve(String badgeUrl, int procent) {
        if (!TextUtils.isEmpty(badgeUrl)) {
            // With no context, the method returns before reaching the progress bar code below, so
            // the bar is left as it was.
            if (getContext() == null) {
                return;
            }
            final DrawableRequestBuilder<String> requestBuilder = Glide.with(getContext())
                    .load(badgeUrl);
            // The badge area is only shown once the image has loaded
            requestBuilder.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    achieveArea.setVisibility(View.VISIBLE);
                    // Returning false lets Glide still put the image into achieveImage after the
                    // area becomes visible.
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false keeps Glide's default failure handling, and the area is not
                    // made visible.
                    return false;
                }
            });
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            requestBuilder.centerCrop();
            requestBuilder.dontAnimate();
            requestBuilder.into(achieveImage);
        } else {
            achieveArea.setVisibility(View.GONE);
        }

        // For example, 0 or a negative value hides the bar, while 40 shows it at 40.
        if (procent > 0) {
            achieveProgress.setVisibility(View.VISIBLE);
            // The animated overload is used only above Android N, so API 24 itself takes the plain
            // call.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                achieveProgress.setProgress(procent, true);
            } else {
                achieveProgress.setProgress(procent);
            }
        } else {
            achieveProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void setGifts(List<LoginGiftDataEntity> gifts, boolean owner, String userId) {
        if (!owner) {
            // A non-owner's grid is narrowed to one cell: the background size plus a margin on
            // each side. For example, 80 px plus 2 × 4 px gives 88 px.
            giftContainer.getLayoutParams().width = AppUtils.getDimensionPixelSize(R.dimen.giftImageP_background_size) + AppUtils.getDimensionPixelSize(R.dimen.giftImageP_margin) * 2;
        } else {
            giftContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // With nested scrolling off, the grid does not take part in nested scrolling with an
        // enclosing scroll container.
        giftContainer.setNestedScrollingEnabled(false);
        final GridLayoutManager girdLayoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
        // A single gift spans the whole row
        girdLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The size is read from the captured list on every lookup. For example, 1 gift
                // takes all 3 spans, and 5 gifts take 1 span each, giving rows of 3 and 2.
                if (gifts.size() == 1) {
                    return 3;
                }
                return 1;
            }
        });
        giftContainer.setLayoutManager(girdLayoutManager);
        // The adapter gets the presenter itself rather than this fragment.
        final ProfileGiftAdapter adapter = new ProfileGiftAdapter(gifts, presenter);
        giftContainer.setAdapter(adapter);
    }
}
