/*
 * Shows a three-column vertical grid of gifts, taken either from a catalog group or from a single
 * category, and passes taps on a gift to the presenter. onAttach injects dependencies through the
 * application graph, and onCreateView inflates the layout and finds the list. The presenter then
 * calls showCatalog or showCategory, and each one sets the screen title and installs a fresh
 * layout manager and adapter over that source's gifts array. Both show methods use categoryList,
 * so they depend on onCreateView having run first.
 */
package com.obririo.tinychat.ui.fragment.gift;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import moxy.presenter.InjectPresenter;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.adapters.GiftsAdapter;
import com.obririo.tinychat.dal.GiftCatalogCategoryEntity;
import com.obririo.tinychat.dal.GiftCatalogDataEntity;
import com.obririo.tinychat.dal.GiftCatalogGroupEntity;
import com.obririo.tinychat.presentation.presenter.gift.GiftCategoryPresenter;
import com.obririo.tinychat.presentation.view.gift.GiftCategoryView;
import com.obririo.tinychat.ui.fragment.MvpFragment;

import java.util.Arrays;
import java.util.List;

public class GiftCategoryFragment extends MvpFragment
        implements GiftCategoryView, GiftsAdapter.GiftClickListener {

    @InjectPresenter
    GiftCategoryPresenter categoryPresenter;

    private RecyclerView categoryList;

    public static GiftCategoryFragment newInstance() {
        return new GiftCategoryFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection happens on attach, before any view exists.
        TinychatApplication.graph.injectGiftCategoryFragment(this);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_gift_category, container, false);

        categoryList = findView(rootView, R.id.giftCategory_list);

        return rootView;
    }

    @Override
    public void onGiftClick(GiftCatalogDataEntity gift) {
        // Taps arrive here because both show methods pass this fragment to the adapter as its
        // click listener.
        categoryPresenter.openGift(gift);
    }

    @Override
    public void showCatalog(GiftCatalogGroupEntity group) {
        setTitle(group.groupName);

        // A new grid replaces any earlier layout manager on each call, and items fill rows of
        // three: for example, 7 gifts give rows of 3, 3 and 1.
        categoryList.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));

        // Arrays.asList wraps the array as a fixed-size list without copying it, and a null gifts
        // array throws NullPointerException.
        List<GiftCatalogDataEntity> giftsList = Arrays.asList(group.gifts);
        GiftsAdapter adapter = new GiftsAdapter(getContext(), categoryList, giftsList, this, true);
        categoryList.setAdapter(adapter);
    }

    @Override
    public void showCategory(GiftCatalogCategoryEntity category) {
        // Same steps as showCatalog, except that the title comes from the category and the gifts
        // come from category.gifts.
        setTitle(category.title);

        categoryList.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));

        List<GiftCatalogDataEntity> giftsList = Arrays.asList(category.gifts);
        GiftsAdapter adapter = new GiftsAdapter(getContext(), categoryList, giftsList, this, true);
        categoryList.setAdapter(adapter);
    }
}
