package com.obririo.tinychat.presentation.view.profile;

import moxy.MvpView;
import com.obririo.tinychat.dal.LoginGiftDataEntity;

import java.util.List;

/**
 * Unlike ProfileView, this has setCoins and lacks close and closeDrawer. SelfProfileView$$State
 * must mirror every method with a command class.
 */
public interface SelfProfileView extends MvpView {
    public void startProgress();
    public void stopProgress();
    public void setCoins(String s);
    public void setAvatarImg(String b64);
    public void setBio(String s);
    public void setInfo(String s);
    public void setRoomName(String s);
    public void setSubscription(String name, int days, boolean trail);
    public void setAchieve(String name, int cur);
    public void setGifts(List<LoginGiftDataEntity> gifts, boolean filter, String sfilter);
}
