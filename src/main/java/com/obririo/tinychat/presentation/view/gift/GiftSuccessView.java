/*
 * View contract for the gift-sent screen: shows the sent gift's info and a separate back text.
 */
package com.obririo.tinychat.presentation.view.gift;

import moxy.MvpView;
import com.obririo.tinychat.dal.GiftSendInfo;

public interface GiftSuccessView extends MvpView {
    void showInfo(GiftSendInfo giftInfo);
    void showBackText(String backText);
}
