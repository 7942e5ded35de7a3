/*
 * Shows the gift grid chosen in the store and opens a single gift from it. When the view first
 * attaches, it reads the group or category saved in the shared GiftStoreInteractor. A group wins
 * over a category, and if neither is set the screen backs out. Opening a gift needs the network;
 * the gift is saved in the same interactor and GiftFragment is shown.
 */
package com.obririo.tinychat.presentation.presenter.gift;

import air.com.tinychat.mobile.R;

import moxy.MvpPresenter;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;
import com.obririo.tinychat.dal.GiftCatalogCategoryEntity;
import com.obririo.tinychat.dal.GiftCatalogDataEntity;
import com.obririo.tinychat.dal.GiftCatalogGroupEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.presentation.view.gift.GiftCategoryView;
import com.obririo.tinychat.ui.fragment.gift.GiftFragment;

public class GiftCategoryPresenter extends MvpPresenter<GiftCategoryView> {
    Router router;
    GiftStoreInteractor storeInteractor;

    public GiftCategoryPresenter() {
        TinychatApplication.graph.injectGiftCategoryPresenter(this);
    }

    public void openGift(GiftCatalogDataEntity gift) {
        if (!NetworkManager.isNetworkAvailable()) {
            AppUtils.showToastResource(R.string.no_internet_connection);
            return;
        }

        // Group and category are left as they were set, which later makes GiftSuccessPresenter pop
        // three screens instead of two.
        storeInteractor.setGiftData(gift);
        GiftFragment fragment = GiftFragment.newInstance();
        router.show(fragment);
    }

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();

        GiftCatalogGroupEntity group = storeInteractor.getGroup();

        if (group != null) {
            getViewState().showCatalog(group);
        } else {
            GiftCatalogCategoryEntity category = storeInteractor.getCategory();

            if (category != null) {
                getViewState().showCategory(category);
            } else {
                router.goBack();
            }
        }
    }
}
