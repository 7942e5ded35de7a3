/*
 * Shows a gift catalogue in two vertical lists. The upper list has one row per category, and the
 * lower list has one row per group of the second category. Each row has a clickable title above a
 * horizontal list of gifts. The presenter drives the screen through startProgress, stopProgress
 * and setGifts, and it receives title clicks and gift clicks back through openGiftCategory,
 * openGiftGroup and openGift. The view fields are only found in onCreateView, so presenter calls
 * that touch views must come after that.
 */
package com.obririo.tinychat.ui.fragment.gift;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.adapters.GiftsAdapter;
import com.obririo.tinychat.dal.GiftCatalogCategoryEntity;
import com.obririo.tinychat.dal.GiftCatalogDataEntity;
import com.obririo.tinychat.dal.GiftCatalogGroupEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.presenter.gift.GiftStorePresenter;
import com.obririo.tinychat.presentation.view.gift.GiftStoreView;
import com.obririo.tinychat.ui.EmptyViewHolder;
import com.obririo.tinychat.ui.fragment.MvpFragment;

import java.util.Arrays;
import java.util.List;

public class GiftStoreFragment extends MvpFragment implements GiftStoreView, GiftsAdapter.GiftClickListener {

    /**
     * Package-private so that the presenter binder in this package can assign it.
     */
    GiftStorePresenter presenter;

    private RecyclerView specialGiftList;
    private RecyclerView allGiftList;
    private ProgressBar progressBar;

    // Shared between the horizontal gift lists of all rows
    private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    public static GiftStoreFragment newInstance() {
        return new GiftStoreFragment();
    }

    @Override
    public void stopProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection runs after super.onAttach, so dependencies are in place before the view is
        // created.
        TinychatApplication.graph.injectGiftStoreFragment(this);
    }

    /**
     * Reached from a group row's title click in GiftCatalogGroupAdapter.
     */
    public void onGroupSelected(GiftCatalogGroupEntity group) {
        presenter.openGiftGroup(group);
    }

    /**
     * Reached from a category row's title click in GiftCategoryAdapter.
     */
    public void onCategorySelected(GiftCatalogCategoryEntity category) {
        presenter.openGiftCategory(category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.giftStoreF_title));
        setHasToolbar(true);
        // Until these lookups run, the list and progress fields are null, and startProgress,
        // stopProgress or setGifts would throw NullPointerException.
        final View view = inflater.inflate(R.layout.fragment_gift_store, container, false);
        specialGiftList = findView(view, R.id.giftStore_special);
        allGiftList = findView(view, R.id.giftStore_all);
        progressBar = findView(view, R.id.giftStoreF_progress);
        return view;
    }

    @Override
    public void startProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setGifts(GiftCatalogCategoryEntity[] categories) {
        // Each call builds new layout managers and adapters, so it replaces whatever both lists
        // showed before.
        specialGiftList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        final GiftCategoryAdapter giftCategoryAdapter = new GiftCategoryAdapter(getContext(), specialGiftList, this, Arrays.asList(categories));
        specialGiftList.setAdapter(giftCategoryAdapter);

        allGiftList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The full list shows the groups of the second category
        final GiftCatalogGroupAdapter giftCatalogGroupAdapter = new GiftCatalogGroupAdapter(getContext(), allGiftList, this, Arrays.asList(categories[1].groups));
        allGiftList.setAdapter(giftCatalogGroupAdapter);
    }

    @Override
    public void onGiftClick(GiftCatalogDataEntity giftCatalogDataEntity) {
        // GiftsAdapter calls this for any gift in any row, because each row passes this fragment
        // as its click listener.
        presenter.openGift(giftCatalogDataEntity);
    }

    /**
     * Lists categories as rows. A null list gives no rows, and an empty list gives one placeholder
     * row.
     */
    private class GiftCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<GiftCatalogCategoryEntity> categories;
        GiftStoreFragment fragment;

        private GiftCategoryAdapter(Context context, RecyclerView rv, GiftStoreFragment fragment, List<GiftCatalogCategoryEntity> categories) {
            this.fragment = fragment;
            this.categories = categories;
        }

        // View type 1 is the empty placeholder
        @Override
        public int getItemViewType(int position) {
            // The type depends only on the list size, not on position. For example, 0 categories
            // gives one row of type 1, and 3 categories give three rows of type 0. This is not
            // reached for a null list, because getItemCount then reports 0.
            return categories.size() == 0 ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            // The placeholder holder fails this check and is left unbound.
            if (vh instanceof ViewHolder) {
                final ViewHolder holder = (ViewHolder) vh;
                final GiftCatalogCategoryEntity category = categories.get(position);
                holder.setCategory(category);
                holder.title.setText(category.title);
                // The listener reads holder.category at click time, so a recycled row reports the
                // category it was last bound to.
                holder.title.setOnClickListener(v -> onCategorySelected(holder.category));
                if (category.gifts != null) {
                    holder.giftList.setLayoutManager(new LinearLayoutManager(holder.giftList.getContext(), LinearLayoutManager.HORIZONTAL, false));
                    // Rows share the fragment's pool, so gift views move between rows as they
                    // scroll.
                    holder.giftList.setRecycledViewPool(recycledViewPool);
                    final GiftsAdapter giftCategoryAdapter = new GiftsAdapter(holder.giftList.getContext(), holder.giftList, Arrays.asList(category.gifts), fragment, false);
                    holder.giftList.setAdapter(giftCategoryAdapter);
                } else {
                    // A recycled row drops the gifts of the row it showed before.
                    holder.giftList.setAdapter(null);
                }
            }
        }

        // An empty list still shows one placeholder row
        @Override
        public int getItemCount() {
            // For example, null gives 0 rows, an empty list gives 1 placeholder, and 4 categories
            // give 4 rows.
            return categories == null ? 0 : (categories.size() > 0 ? categories.size() : 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_room_list_empty, parent, false);
                return new EmptyViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_gift_store_category, parent, false);
            return new ViewHolder(view, fragment);
        }

        /**
         * Holds one row's title and nested gift list. The category is reset on every bind and read
         * by the title click listener.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            RecyclerView giftList;
            GiftCatalogCategoryEntity category = null;

            public ViewHolder(View itemView, GiftStoreFragment fragment) {
                super(itemView);
                // The cast requires the row layout's root to be a LinearLayout, or it throws
                // ClassCastException.
                final LinearLayout container = (LinearLayout) itemView;
                title = AppUtils.findView(itemView, R.id.giftStore_category_title);
                giftList = AppUtils.findView(itemView, R.id.giftStore_category_list);
            }

            void setCategory(GiftCatalogCategoryEntity category) {
                this.category = category;
            }
        }
    }

    /**
     * Works like GiftCategoryAdapter but over groups. Row titles show groupName, and a title click
     * goes to onGroupSelected.
     */
    private class GiftCatalogGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<GiftCatalogGroupEntity> groups;
        GiftStoreFragment fragment;

        private GiftCatalogGroupAdapter(Context context, RecyclerView rv, GiftStoreFragment fragment, List<GiftCatalogGroupEntity> groups) {
            this.fragment = fragment;
            this.groups = groups;
        }

        // View type 1 is the empty placeholder
        @Override
        public int getItemViewType(int position) {
            // As in the category adapter, 0 groups gives one placeholder row of type 1, and this
            // is not reached for a null list.
            return groups.size() == 0 ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            if (vh instanceof ViewHolder) {
                final ViewHolder holder = (ViewHolder) vh;
                final GiftCatalogGroupEntity group = groups.get(position);
                holder.setGroup(group);
                holder.title.setText(group.groupName);
                // The holder's group is read at click time, so recycled rows report their latest
                // binding.
                holder.title.setOnClickListener(v -> onGroupSelected(holder.group));
                if (group.gifts != null) {
                    holder.giftList.setLayoutManager(new LinearLayoutManager(holder.giftList.getContext(), LinearLayoutManager.HORIZONTAL, false));
                    holder.giftList.setRecycledViewPool(recycledViewPool);
                    final GiftsAdapter giftCategoryAdapter = new GiftsAdapter(holder.giftList.getContext(), holder.giftList, Arrays.asList(group.gifts), fragment, false);
                    holder.giftList.setAdapter(giftCategoryAdapter);
                } else {
                    // A recycled row drops the gifts of the row it showed before.
                    holder.giftList.setAdapter(null);
                }
            }
        }

        // An empty list still shows one placeholder row
        @Override
        public int getItemCount() {
            // For example, null gives 0 rows, an empty list gives 1 placeholder, and 5 groups give
            // 5 rows.
            return groups == null ? 0 : (groups.size() > 0 ? groups.size() : 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_room_list_empty, parent, false);
                return new EmptyViewHolder(view);
            }
            // Group rows reuse the category row layout, so both adapters find the same title and
            // list views.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_gift_store_category, parent, false);
            return new ViewHolder(view, fragment);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            RecyclerView giftList;
            GiftCatalogGroupEntity group = null;

            public ViewHolder(View itemView, GiftStoreFragment fragment) {
                super(itemView);
                // The cast requires the row layout's root to be a LinearLayout, or it throws
                // ClassCastException.
                final LinearLayout container = (LinearLayout) itemView;
                title = AppUtils.findView(itemView, R.id.giftStore_category_title);
                giftList = AppUtils.findView(itemView, R.id.giftStore_category_list);
            }

            void setGroup(GiftCatalogGroupEntity group) {
                this.group = group;
            }
        }
    }
}
