/*
 * Loads the gift catalog and lets the user open a gift, a group or a category from it. The catalog
 * is fetched once, when the view first attaches, and kept in categories for lookups by id; a
 * failed load backs out and shows a toast. Each open action needs the network. Each one records in
 * the shared GiftStoreInteractor which path was taken, because the category, gift and success
 * screens read that state later.
 */
package com.obririo.tinychat.presentation.presenter.gift;

import air.com.tinychat.mobile.R;

import moxy.MvpPresenter;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;
import com.obririo.tinychat.dal.GiftCatalogCategoryEntity;
import com.obririo.tinychat.dal.GiftCatalogDataEntity;
import com.obririo.tinychat.dal.GiftCatalogGroupEntity;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.NetworkManager;
import com.obririo.tinychat.presentation.view.gift.GiftStoreView;
import com.obririo.tinychat.ui.fragment.gift.GiftCategoryFragment;
import com.obririo.tinychat.ui.fragment.gift.GiftFragment;

public class GiftStorePresenter extends MvpPresenter<GiftStoreView> {
    App app;
    Router router;
    GiftStoreInteractor storeInteractor;

    /**
     * Holds the catalog from the load; it is null until the GiftCatalog reply arrives and stays
     * null if that reply was null.
     */
    private GiftCatalogCategoryEntity[] categories;

    public GiftStorePresenter() {
        TinychatApplication.graph.injectGiftStorePresenter(this);
    }

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();

        getViewState().startProgress();

        app.GiftCatalog(result -> {
            categories = result;
            getViewState().stopProgress();

            if (categories != null) {
                getViewState().setGifts(categories);
                // When a fallback id is set, the gift with the interactor's gift id is opened
                // right after the catalog is shown, because the lookup needs categories to be
                // filled.
                if (storeInteractor.hasFallbackId()) {
                    openGiftById(storeInteractor.getGiftId());
                }
            } else {
                router.goBack();
                AppUtils.showToastResource(R.string.toasts_connection_failed);
            }
        });
    }

    /**
     * Looks the id up in the loaded catalog and hands the result, or null when nothing matches, to
     * openGift.
     */
    public void openGiftById(int giftId) {
        GiftCatalogDataEntity gift = findGiftById(giftId);
        openGift(gift);
    }

    public void openGift(GiftCatalogDataEntity gift) {
        if (!NetworkManager.isNetworkAvailable()) {
            AppUtils.showToastResource(R.string.no_internet_connection);
            return;
        }

        // Bought straight from a store row: no grid lies between the store and the gift.
        storeInteractor.setGroup(null);
        storeInteractor.setCategory(null);
        storeInteractor.setGiftData(gift);
        GiftFragment fragment = GiftFragment.newInstance();
        router.show(fragment);
    }

    public void openGiftGroup(GiftCatalogGroupEntity group) {
        if (!NetworkManager.isNetworkAvailable()) {
            AppUtils.showToastResource(R.string.no_internet_connection);
            return;
        }

        // Groups with no gifts are ignored. The group is saved and the category cleared, so
        // GiftCategoryPresenter shows this group.
        if (AppUtils.isNotEmpty(group.gifts)) {
            storeInteractor.setGroup(group);
            storeInteractor.setCategory(null);
            GiftCategoryFragment fragment = GiftCategoryFragment.newInstance();
            router.show(fragment);
        }
    }

    public void openGiftCategory(GiftCatalogCategoryEntity category) {
        if (!NetworkManager.isNetworkAvailable()) {
            AppUtils.showToastResource(R.string.no_internet_connection);
            return;
        }

        // The category is saved and the group cleared, because GiftCategoryPresenter checks the
        // group first and would otherwise show a stale one.
        if (AppUtils.isNotEmpty(category.gifts)) {
            storeInteractor.setCategory(category);
            storeInteractor.setGroup(null);
            GiftCategoryFragment fragment = GiftCategoryFragment.newInstance();
            router.show(fragment);
        }
    }

    /**
     * Searches each category's direct gifts first and then the gifts of its groups, returning the
     * first gift whose id matches. For example, an id present both directly in category 0 and in
     * one of its groups resolves to the direct gift. Returns null when no catalog is loaded or no
     * gift matches.
     */
    private GiftCatalogDataEntity findGiftById(int id) {
        if (categories != null) {
            for (GiftCatalogCategoryEntity category : categories) {
                if (category.gifts != null) {
                    for (GiftCatalogDataEntity gift : category.gifts) {
                        if (gift.id == id) {
                            return gift;
                        }
                    }
                }

                if (category.groups != null) {
                    for (GiftCatalogGroupEntity group : category.groups) {
                        for (GiftCatalogDataEntity gift : group.gifts) {
                            if (gift.id == id) {
                                return gift;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }
}
