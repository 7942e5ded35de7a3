/*
 * Shows a circular avatar for a user, with a coloured circle and initials as the fallback
 * underneath the loaded image. Each constructor inflates the same layout and keeps references to
 * the placeholder CircleView and the CircleImageView. loadAvatar fills the placeholder from the
 * user name, then asks Glide to load the URL into the image view. Animated GIF avatars are held
 * still.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obririo.tinychat.os.AppUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserAvatarImage extends FrameLayout
{
    private CircleView placeholder;
    private CircleImageView avatarImage;

    /**
     * Inflating with a null root and then calling addView nests the inflated FrameLayout inside
     * this one. The three constructors differ only in the super call.
     */
    public UserAvatarImage(Context context)
    {
        super(context);

        final FrameLayout root = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.part_room_user_avatar, null, false);
        placeholder = root.findViewById(R.id.user_image);
        avatarImage = root.findViewById(R.id.user_avatar);
        addView(root);
    }

    public UserAvatarImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        final FrameLayout root = (FrameLayout)LayoutInflater.from(getContext()).inflate(R.layout.part_room_user_avatar, null, false);
        placeholder = root.findViewById(R.id.user_image);
        avatarImage = root.findViewById(R.id.user_avatar);
        addView(root);
    }

    public UserAvatarImage(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        final FrameLayout root = (FrameLayout)LayoutInflater.from(getContext()).inflate(R.layout.part_room_user_avatar, null, false);
        placeholder = root.findViewById(R.id.user_image);
        avatarImage = root.findViewById(R.id.user_avatar);
        addView(root);
    }

    /**
     * Null name and URL become empty strings, so hashCode and getInitials always get a value. An
     * empty URL reaches Glide unchanged.
     */
    public void loadAvatar(String userName, String avatarUrl)
    {
        if(userName == null)
        {
            userName = "";
        }

        if(avatarUrl == null)
        {
            avatarUrl = "";
        }

        // The name's hashCode seeds the colour, so the same name always gets the same placeholder
        // colour.
        long colorSeed = userName.hashCode();
        placeholder.setFillColor(AppUtils.colorFromSeed(colorSeed));

        String initials = AppUtils.getInitials(userName, 2);
        placeholder.setTitleText(initials);

        placeholder.setShowSubtitle(false);

        DrawableRequestBuilder<String> thumbnailRequest = Glide
                .with(this.getContext())
                .load(avatarUrl);

        // SOURCE caches the downloaded original on disk rather than the resized result.
        thumbnailRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        thumbnailRequest.centerCrop();
        thumbnailRequest.listener(new RequestListener<String, GlideDrawable>()
        {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
            {
                // Returning false leaves failure handling to Glide, so the placeholder stays in
                // view.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable drawable, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
            {
                // The listener hands the drawable to the target itself and returns true, so Glide
                // does not set it again. The null animation agrees with dontAnimate below.
                target.onResourceReady(drawable, null);
                if(drawable instanceof GifDrawable)
                {
                    GifDrawable gif = (GifDrawable) drawable;

                    // Stopping a GIF leaves a still frame instead of a playing animation.
                    gif.stop();
                }

                return true;
            }
        });
        thumbnailRequest.dontAnimate();
        thumbnailRequest.into(avatarImage);
    }
}
