/*
 * Declares the calls a presenter can make on a profile screen: start and stop progress, close the
 * screen or its drawer, and set the avatar, bio, info, room name, subscription, achievement and
 * gift data. Extending MvpView lets ProfileView$$State queue and forward each of these calls.
 */
package com.obririo.tinychat.presentation.view.profile;

import moxy.MvpView;
import com.obririo.tinychat.dal.LoginGiftDataEntity;

import java.util.List;

public interface ProfileView extends MvpView {
    public void startProgress();
    public void stopProgress();
    public void close();
    public void closeDrawer();
    public void setAvatarImg(String avatarUrl);
    public void setBio(String bio);
    public void setInfo(String info);
    public void setRoomName(String roomName);
    public void setSubscription(String plan, int backgroundRes, boolean active);
    public void setAchieve(String achieveUrl, int progress);
    public void setGifts(List<LoginGiftDataEntity> gifts, boolean hasGifts, String userName);
}
