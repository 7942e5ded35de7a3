/*
 * Binds chat log entries to message rows in a RecyclerView, with the list's last message at
 * adapter position 0. For each row, onBindViewHolder maps the position to a list index. It then
 * compares the message with the one before it in the list to decide whether to repeat the sender's
 * nick, avatar and bubble tail. Finally it rebuilds the row's container for the user's own or
 * other users' messages and sets the margins. Gift messages load their image with Glide and show
 * only a still frame. setMessages swaps the list that getItemCount and binding read.
 */
package com.obririo.tinychat.adapters;

import air.com.tinychat.mobile.R;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.dal.ChatlogItemEntity;
import com.obririo.tinychat.dal.UserEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.ui.MessageBubble;
import com.obririo.tinychat.ui.UserAvatarImage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ChatRoomMessageAdapter extends RecyclerView.Adapter<ChatRoomMessageAdapter.ViewHolder> {

    private List<ChatlogItemEntity> messages;
    private View itemLayout;

    public ChatRoomMessageAdapter(List<ChatlogItemEntity> messages){
        new SimpleDateFormat("hh:mm", Locale.getDefault());
        this.messages = messages;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        //position to index conversion. Our list is in reversed order
        int messageIndex = getMessageIndex(position);
        // With 5 messages, position 0 maps to index 4, and its previous message is index 3.
        // Position 4 maps to index 0, whose previous index is -1, so prevMsg is null and that row
        // always shows the nick and avatar.
        int prevMessageIndex = messageIndex - 1;
        ChatlogItemEntity prevMsg = prevMessageIndex >= 0 ? messages.get(prevMessageIndex) : null;

        ChatlogItemEntity msg = messages.get(messageIndex);
        // A message counts as a gift whenever giftUrl is non-empty, whatever its text.
        boolean isGift = !TextUtils.isEmpty(msg.giftUrl);
        final Resources resources = TinychatApplication.applicationContext.getResources();

        holder.message = msg;
        UserEntity user = msg.userEntity;
        holder.avatarImage.loadAvatar(user.nickname, user.userAvatarUrl);

        //set chatlog message body
        holder.messageText.setText(!TextUtils.isEmpty(msg.messageAsHtml) ? msg.messageAsHtml : msg.message_text);
        // Plain text on a non-gift message is drawn light; HTML messages and gifts use the dark
        // colour.
        holder.messageText.setTextColor(TextUtils.isEmpty(msg.messageAsHtml) && !isGift ? resources.getColor(R.color.light) : resources.getColor(R.color.dark));

        //init visibility
        holder.avatarImage.setVisibility(isGift ? View.GONE: View.VISIBLE);
        // Gifts replace the avatar column with the gift image. The grouping step below changes
        // avatar visibility only for non-gift rows, so a gift row's avatar stays GONE.
        holder.giftImage.setVisibility(isGift ? View.VISIBLE : View.GONE);

        if(isGift) {
            // DiskCacheStrategy.SOURCE keeps the downloaded original on disk, and dontAnimate
            // skips Glide's fade-in.
            DrawableRequestBuilder request = Glide.with(TinychatApplication.applicationContext).load(msg.giftUrl);
            request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            request.fitCenter();
            request.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    target.onResourceReady(resource, null);

                    if (resource instanceof GifDrawable) {
                        ((GifDrawable)resource).stop();
                    }

                    return true;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false leaves error handling to Glide's default behaviour.
                    return false;
                }
            });
            request.dontAnimate();
            request.into(holder.giftImage);
        }

        //if previous user is the same, hide nick and avatar
        if(prevMsg != null && TextUtils.equals(prevMsg.userEntity.nickname, msg.userEntity.nickname)) {
            // The avatar becomes INVISIBLE rather than GONE, so grouped text keeps the same column
            // as the first message of the group. The missing tail marks the bubble as a
            // continuation.
            if(!isGift) {
                holder.avatarImage.setVisibility(View.INVISIBLE);
            }

            holder.nickText.setVisibility(View.GONE);
            ((MessageBubble)holder.textContainer.findViewById(R.id.chatlog_message_bubble)).setNeedTail(false);

        } else {
            if(!isGift) {
                holder.avatarImage.setVisibility(View.VISIBLE);
            }

            holder.nickText.setVisibility(View.VISIBLE);
            holder.nickText.setText(msg.userEntity.nickname);

            ((MessageBubble)holder.textContainer.findViewById(R.id.chatlog_message_bubble)).setNeedTail(true);

            // Moves the avatar's top edge down by the nick's last measured height, which is 0 if
            // the nick has not been measured yet.
            holder.avatarImage.setTop(holder.nickText.getMeasuredHeight());
        }

        ((MessageBubble)holder.textContainer.findViewById(R.id.chatlog_message_bubble)).setColor(msg.color);

        //setup dimension references
        int defaultMargin = (int) resources.getDimension(R.dimen.chatlog_message_margin_default);
        int shiftedMargin = (int) resources.getDimension(R.dimen.chatlog_message_margin_shifted);
        // These are 15 dp and 9 dp converted to pixels, rounded up.
        int labelOffestHor = AppUtils.dpToPxCeil(15);
        int labelOffestVer = AppUtils.dpToPxCeil(9);

        //setup container margin and gravity
        final LinearLayout.LayoutParams containerLayoutParams = (LinearLayout.LayoutParams) holder.messageContainer.getLayoutParams();
        ViewGroup.MarginLayoutParams avatarLayoutParams = (ViewGroup.MarginLayoutParams) holder.avatarImage.getLayoutParams();
        int margin_top = 0;
        int margin_left = 0;
        int margin_right = 0;
        // Only the bottom margin starts with a value; left and right are set per sender below.
        int margin_bottom = defaultMargin;
        // A recycled row still holds the children added by its previous bind, so they are removed
        // before being added again. Adding a view that already has a parent would throw.
        holder.messageContainer.removeAllViews();

        // Own messages align right and contain only the text container, so no avatar column or
        // nick shows, and the tail points right. Other users' messages get the avatar column
        // before the text, a left tail and an extra 15 dp of left margin.
        if(msg.userEntity != null && msg.userEntity.isSelf) {
            containerLayoutParams.gravity = Gravity.RIGHT;
            holder.messageContainer.addView(holder.textContainer);
            holder.nickText.setVisibility(View.GONE);
            margin_left = defaultMargin;
            margin_right = labelOffestHor;
            ((MessageBubble)holder.textContainer.findViewById(R.id.chatlog_message_bubble)).setTailDirection(MessageBubble.TailDirection.RIGHT);
        } else {
            margin_left = labelOffestHor + defaultMargin;
            margin_right = defaultMargin;
            containerLayoutParams.gravity = Gravity.LEFT;
            holder.messageContainer.addView(holder.imageContainer);
            holder.messageContainer.addView(holder.textContainer);
            ((MessageBubble)holder.textContainer.findViewById(R.id.chatlog_message_bubble)).setTailDirection(MessageBubble.TailDirection.LEFT);
        }

        //apply margins to views
        containerLayoutParams.setMargins(margin_left, margin_top, margin_right, margin_bottom);
        ((LinearLayout.LayoutParams)holder.nickText.getLayoutParams()).setMargins(margin_left, AppUtils.dpToPxRound(5), margin_top, AppUtils.dpToPxRound(2));
    }

    /**
     * Uses the same formula as getMessageIndex: with 10 messages, position 2 gives 7.
     */
    public int getReversedPosition(int position) {
        return messages.size() - 1 - position;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_room_message_list_item, parent,false);
        return new ViewHolder(itemLayout);
    }

    /**
     * Replaces the list without notifying the RecyclerView, so rows update only after the caller
     * notifies the adapter.
     */
    public void setMessages(List<ChatlogItemEntity> messages) {
        this.messages = messages;
    }

    public int getMessageIndex(int position) {
        return messages.size() - 1 - position;
    }

    /**
     * Looks up the row's views once. The bubble inside textContainer is found again on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup messageContainer;
        public ViewGroup textContainer;

        public ViewGroup imageContainer;
        public ImageView giftImage;
        public UserAvatarImage avatarImage;
        public TextView messageText;
        public TextView nickText;

        public ChatlogItemEntity message;

        public ViewHolder(View view){
            super(view);
            messageContainer = view.findViewById(R.id.message_container);
            textContainer = view.findViewById(R.id.chatlog_text_container);
            imageContainer = view.findViewById(R.id.image_and_marker_container);
            giftImage = view.findViewById(R.id.gift_image);
            avatarImage = view.findViewById(R.id.user_avatar_image);
            messageText = view.findViewById(R.id.message_txt);
            nickText = view.findViewById(R.id.user_nick);
        }
    }
}
