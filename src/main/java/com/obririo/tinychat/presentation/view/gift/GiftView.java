package com.obririo.tinychat.presentation.view.gift;

import moxy.MvpView;
import com.obririo.tinychat.dal.GiftCatalogDataEntity;

/**
 * Errors arrive either as a ready message string or as a string resource id. The two are separate calls
 * with separate commands.
 */
public interface GiftView extends MvpView {
    void showGift(GiftCatalogDataEntity gift, String nickname);
    void startProgress();
    void stopProgress();
    void showFloatingError(String message);
    void showFloatingError(int messageResId);
}
