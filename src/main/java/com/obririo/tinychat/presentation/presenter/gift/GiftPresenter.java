/*
 * Shows the chosen gift and sends it. On first attach, the view receives the gift data and message
 * kept in GiftStoreInteractor. sendGift checks the recipient and stores the send info for the
 * success screen. It then calls App.SendGift with the stored gift id and routes the reply to the
 * success screen, the coins screen or an error, with a progress indicator shown around the
 * request.
 */
package com.obririo.tinychat.presentation.presenter.gift;

import air.com.tinychat.mobile.R;

import android.text.TextUtils;

import moxy.MvpPresenter;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.BuyNavigationType;
import com.obririo.tinychat.bll.Router;
import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;
import com.obririo.tinychat.dal.GiftSendInfo;
import com.obririo.tinychat.fragments.CoinsFragment;
import com.obririo.tinychat.presentation.view.gift.GiftView;
import com.obririo.tinychat.ui.fragment.gift.GiftSendSuccessFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GiftPresenter extends MvpPresenter<GiftView> {
    App app;
    Router router;
    GiftStoreInteractor storeInteractor;

    private static final Logger log = LoggerFactory.getLogger(GiftPresenter.class);

    public GiftPresenter() {
        TinychatApplication.graph.injectGiftPresenter(this);
    }

    public void sendGift(GiftSendInfo item) {
        // An empty recipient falls back to storeInteractor.getMessage(), and that value is written
        // back into item.
        if (TextUtils.isEmpty(item.recipient)) {
            item.recipient = storeInteractor.getMessage();
        }

        if (TextUtils.isEmpty(item.recipient)) {
            getViewState().showFloatingError(R.string.giftF_room_name_is_empty);
        } else if (!App.IsValidName(item.recipient)) {
            getViewState().showFloatingError(R.string.giftF_room_name_invalid);
        } else {
            getViewState().startProgress();
            // The send info is stored before the request because GiftSuccessPresenter reads it
            // back with getSendInfo to fill the success screen.
            storeInteractor.setSendInfo(item);

            app.SendGift(item.recipient,
                    storeInteractor.getGiftId(),
                    item.message,
                    item.isPrivate,
                    entity -> {
                        // Progress stops before any branch, so every reply, including a null one,
                        // ends the indicator.
                        getViewState().stopProgress();

                        if (entity == null) {
                            getViewState().showFloatingError(R.string.toasts_connection_failed);
                        } else if (TextUtils.equals(entity.status, "success")) {
                            GiftSendSuccessFragment fragment = GiftSendSuccessFragment.newInstance();
                            router.popAndShow(fragment, 1);
                        } else if (entity.code == 10) {
                            CoinsFragment fragment = CoinsFragment.newInstance(BuyNavigationType.CoinsFromGifts);
                            router.show(fragment);
                        } else {
                            log.error(entity.statusDescription);
                            getViewState().showFloatingError(entity.statusDescription);
                        }
                    });
        }
    }

    @Override
    protected void onFirstViewAttach() {
        super.onFirstViewAttach();

        getViewState().showGift(
                storeInteractor.getGiftData(),
                storeInteractor.getMessage()
        );
    }
}
