/*
 * Lists the same profile setters as ProfileView, but adds setCoins and has no close or
 * closeDrawer. Extending MvpView lets SelfProfileView$$State record each call as a command and
 * forward it.
 */
package com.obririo.tinychat.presentation.view.profile;

import moxy.MvpView;
import com.obririo.tinychat.dal.LoginGiftDataEntity;

import java.util.List;

public interface SelfProfileView extends MvpView {
    public void startProgress();
    public void stopProgress();
    public void setCoins(String coins);
    public void setAvatarImg(String avatarUrl);
    public void setBio(String bio);
    public void setInfo(String info);
    public void setRoomName(String roomName);
    public void setSubscription(String plan, int backgroundRes, boolean active);
    public void setAchieve(String achieveUrl, int progress);
    public void setGifts(List<LoginGiftDataEntity> gifts, boolean hasGifts, String userName);
}
