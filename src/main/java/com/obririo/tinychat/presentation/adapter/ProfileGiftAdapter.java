package com.obririo.tinychat.presentation.adapter;

import air.com.tinychat.mobile.R;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obririo.tinychat.dal.LoginGiftDataEntity;
import com.obririo.tinychat.os.AppUtils;

import java.util.List;

/**
 * Adapter for list of gifts in profile page
 */
public class ProfileGiftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<LoginGiftDataEntity> gifts;
    private SendGiftListener giftListener;

    /**
     * Instantiates a new Profile gift adapter.
     *
     * @param gifts        the gifts
     * @param giftListener the gift listener
     */
    public ProfileGiftAdapter(List<LoginGiftDataEntity> gifts, SendGiftListener giftListener) {
        this.gifts = gifts;
        this.giftListener = giftListener;
    }

    @Override
    public int getItemCount() {
        // A null list shows nothing. An empty list still shows one item, the send-gift entry.
        if (gifts == null) return 0;
        return gifts.size() > 0 ? gifts.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {

        // If user has no gifts -> show plus to send as item 1 position 0
        if (gifts.size() == 0) return 2; // user's gift list is empty -> send gift

        // Only reached for a non-null list, since getItemCount returns 0 for null.
        if (TextUtils.isEmpty(gifts.get(position).giftPic)) {
            if (position == 0) return 2; // first entry without picture -> send gift
            else return 0; // other entry without picture -> no view
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // SendViewHolder extends ViewHolder, so it must be tested first. Otherwise the send item
        // would read gifts.get(position), which throws on an empty list.
        if (holder instanceof SendViewHolder) {

            // nothing to bind for the send item

        } else if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;

            final LoginGiftDataEntity entity = gifts.get(position);

            DrawableRequestBuilder<String> requestBuilder = Glide.with(AppUtils.getAppContext()).load(entity.giftPic);
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().dontAnimate().into(viewHolder.image);
            // The gift comment is used as the image's accessibility description.
            viewHolder.image.setContentDescription(entity.comment);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {

            // An entry without picture shows nothing: an empty view, bound to nothing.
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };

        } else if (viewType == 2) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_gift_send, parent, false);
            return new SendViewHolder(view);

        } else {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_gift_image, parent, false);
            return new ViewHolder(view);

        }
    }

    /**
     * The interface Send gift listener.
     */
    public interface SendGiftListener {
        /**
         * On send gift.
         */
        void onSendGift();
    }

    /**
     * The type View holder.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The Image.
         */
        ImageView image;

        /**
         * Instantiates a new View holder.
         *
         * @param view the view
         */
        public ViewHolder(View view) {
            super(view);

            this.image = AppUtils.findView(view, R.id.giftImageP_image);
        }
    }

    /**
     * The type Send view holder.
     */
    class SendViewHolder extends ViewHolder implements View.OnClickListener {

        /**
         * Instantiates a new Send view holder.
         *
         * @param view the view
         */
        public SendViewHolder(View view) {
            // The send layout is searched for the same image id as the gift layout.
            super(view);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The listener must be non-null whenever the send item can be shown.
            giftListener.onSendGift();
        }

    }

}
