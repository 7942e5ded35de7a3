/*
 * Fills the gift-sent screen and leaves it. On first attach it shows the send info that
 * GiftPresenter stored and a back label chosen from the interactor's origin. navigateAfterSuccess
 * pops back out of the gift flow, and how far it pops depends on whether the gift was reached
 * through a group or category grid.
 */
package com.obririo.tinychat.presentation.presenter.gift;

import air.com.tinychat.mobile.R;

import moxy.MvpPresenter;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.view.gift.GiftSuccessView;

public class GiftSuccessPresenter extends MvpPresenter<GiftSuccessView> {
    Router router;
    GiftStoreInteractor storeInteractor;

    public GiftSuccessPresenter() {
        TinychatApplication.graph.injectGiftSuccessPresenter(this);
    }

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();

        getViewState().showInfo(storeInteractor.getSendInfo());

        int origin = storeInteractor.getOrigin();
        String text;

        // An origin of 1 (profile) or 2 (room) selects a specific back label; any other value,
        // including 0, uses the generic one.
        switch (origin) {
            case 1:
                text = AppUtils.getString(R.string.giftStoreSuccessF_back_profile);
                break;
            case 2:
                text = AppUtils.getString(R.string.giftStoreSuccessF_back_room);
                break;
            default:
                text = AppUtils.getString(R.string.giftStoreSuccessF_back);
        }

        getViewState().showBackText(text);
    }

    public void navigateAfterSuccess() {
        // Three screens are popped when a group or category is still set, as GiftCategoryPresenter
        // leaves them. GiftStorePresenter.openGift clears both, which gives two.
        int count = 3;
        if (storeInteractor.getGroup() == null && storeInteractor.getCategory() == null) {
            count = 2;
        }
        router.popBackStackCount(count);
    }
}
