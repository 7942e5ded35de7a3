/*
 * Lists gift catalog entries as RecyclerView items showing an image, a name and a coin price, and
 * reports taps to the GiftClickListener given to the constructor. An empty list gives one
 * placeholder row of view type 1, built as an EmptyViewHolder and left unbound; a null list gives
 * no rows. Binding sets margins for the row's position, loads the image with Glide and attaches
 * the click handler for that entry.
 */
package com.obririo.tinychat.adapters;

import air.com.tinychat.mobile.R;

import android.content.Context;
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
import com.obririo.tinychat.dal.GiftCatalogDataEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.ui.EmptyViewHolder;

import java.util.List;

public class GiftsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface GiftClickListener{
        void onGiftClick(GiftCatalogDataEntity gift);
    }

    private List<GiftCatalogDataEntity> gifts;
    private GiftClickListener clickListener;
    private boolean hasLeadingMargin;

    public GiftsAdapter(Context context, RecyclerView recyclerView, List<GiftCatalogDataEntity> data, GiftClickListener listener, boolean hasLeadingMargin){
        this.gifts = data;
        this.hasLeadingMargin = hasLeadingMargin;

        clickListener = listener;
        // The listener is checked here, before any row can be clicked.
        AppUtils.checkState(clickListener != null);
    }

    @Override
    public int getItemCount() {
        // A null list shows nothing, while an empty list shows a single placeholder row.
        if (gifts == null) {
            return 0;
        }
        return gifts.size() > 0 ? gifts.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the placeholder. It occurs only when the list is empty, which matches the
        // single row reported by getItemCount; otherwise every row is type 0.
        return gifts.size() == 0 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The placeholder needs no data.
        if(holder instanceof EmptyViewHolder) {
            return;
        }
        if(holder instanceof ViewHolder) {
            ViewHolder giftHolder = (ViewHolder) holder;

            final GiftCatalogDataEntity data = gifts.get(position);
            giftHolder.setGift(data);

            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) giftHolder.itemContainer.getLayoutParams();

            // Only the first row, and only when hasLeadingMargin is false, gets the separate
            // first-item left margin; every other row uses the base margin on both sides. Margins
            // are reset on every bind because holders are recycled across positions.
            if(position == 0 && !hasLeadingMargin) {
                params.setMargins(AppUtils.getDimensionPixelSize(R.dimen.gift_item_margin_left_first), 0, AppUtils.getDimensionPixelSize(R.dimen.gift_item_margin_base), 0);
            } else {
                params.setMargins(AppUtils.getDimensionPixelSize(R.dimen.gift_item_margin_base), 0, AppUtils.getDimensionPixelSize(R.dimen.gift_item_margin_base), 0);
            }
            giftHolder.itemContainer.setLayoutParams(params);

            // itemContainer is the item view itself, so this replaces the listener set in the
            // holder's constructor, and taps go to clickListener with the bound entry.
            giftHolder.itemContainer.setOnClickListener((v) ->{
                clickListener.onGiftClick(data);
            });

            // The image loads into the holder's ImageView, so Glide replaces any request still
            // pending for the entry this recycled view showed before.
            DrawableRequestBuilder request = Glide.with(giftHolder.giftImage.getContext()).load(data.imageSource);
            request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            request.centerCrop();
            request.dontAnimate();

            request.into(giftHolder.giftImage);

            giftHolder.nameText.setText(data.name);
            // The price is the coin count shown as a plain number.
            giftHolder.priceText.setText(String.valueOf(data.coins));

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if(viewType == 1) {
            View itemLayout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.part_room_list_empty, viewGroup, false);
            return new EmptyViewHolder(itemLayout);
        }
        View itemLayout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.part_store_category_item, viewGroup, false);
        return new ViewHolder(itemLayout);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout itemContainer;
        ImageView giftImage;
        TextView nameText;
        TextView priceText;

        /**
         * Set on every bind through setGift.
         */
        GiftCatalogDataEntity gift = null;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemContainer = (LinearLayout) itemView;
            giftImage = AppUtils.findView(itemView, R.id.gift_item_image);
            nameText = AppUtils.findView(itemView, R.id.gift_item_name);
            priceText = AppUtils.findView(itemView, R.id.gift_item_price);
        }

        private void openGift(GiftCatalogDataEntity data) {
            // Without a network, only a no-connection toast is shown.
            if (!NetworkManager.isNetworkAvailable()) {
                AppUtils.showToastResource(R.string.no_internet_connection);
                return;
            }
            AppUtils.showToast("Open " + data.name);
        }

        public void setGift(GiftCatalogDataEntity gift) {
            this.gift = gift;
        }

        @Override
        public void onClick(View view) {
            openGift(gift);
        }
    }
}
