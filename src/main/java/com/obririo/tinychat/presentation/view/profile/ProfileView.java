package com.obririo.tinychat.presentation.view.profile;

import moxy.MvpView;
import com.obririo.tinychat.dal.LoginGiftDataEntity;

import java.util.List;

/**
 * Every method here needs a matching command class and forwarding method in ProfileView$$State, or
 * calls to it are not recorded there.
 */
public interface ProfileView extends MvpView {
    public void startProgress();
    public void stopProgress();
    public void close();
    public void closeDrawer();
    public void setAvatarImg(String b64);
    public void setBio(String s);
    public void setInfo(String s);
    public void setRoomName(String s);
    public void setSubscription(String name, int days, boolean trail);
    public void setAchieve(String name, int cur);
    public void setGifts(List<LoginGiftDataEntity> gifts, boolean filter, String sfilter);
}
