/*
 * View contract for a gift store screen: set the gift categories and toggle a progress indicator.
 */
package com.obririo.tinychat.presentation.view.gift;

import moxy.MvpView;
import com.obririo.tinychat.dal.GiftCatalogCategoryEntity;

public interface GiftStoreView extends MvpView {
    void setGifts(GiftCatalogCategoryEntity[] gifts);
    void startProgress();
    void stopProgress();
}
