package com.obririo.tinychat.presentation.view.gift;

import moxy.MvpView;
import com.obririo.tinychat.dal.GiftCatalogDataEntity;

/**
 * Errors arrive either as a ready message string or as an int code. The two are separate calls
 * with separate commands.
 */
public interface GiftView extends MvpView {
    void showGift(GiftCatalogDataEntity gift, String nickname);
    void startProgress();
    void stopProgress();
    void showFloatingErrorMessage(String errorMsg);
    void showFloatingErrorCode(int errorCode);
}
