/*
 * Mutable model of a chat user. It is copied field by field from a UserEntity and converted back
 * with toEntity, so both methods must be updated together when a field is added. The tier checks
 * compare subscriptionType with 10, 20 and 30, the same codes SubscriptionsManager maps to
 * resources.
 */
package com.obririo.tinychat.bll;

import com.obririo.tinychat.dal.UserEntity;
import com.obririo.tinychat.os.AppUtils;

public class User {

    public String username;
    public String nickname;
    public String broadcastPath;
    public String fbName;
    public String twName;
    public String userAvatarUrl;
    public boolean isSelf;
    public boolean isOwner;
    public boolean isOperator;
    public boolean isBroadcasting;
    public boolean isViewed;
    public int subscriptionType;
    public int giftPoints;
    public String achievement;

    public User(UserEntity entity) {
        // A null entity throws NullPointerException, because copyFrom reads its fields.
        copyFrom(entity);
    }

    /**
     * Overwrites every field, so it also refreshes an existing user from a newer entity.
     */
    public void copyFrom(UserEntity entity) {
        username = entity.username;
        nickname = entity.nickname;
        broadcastPath = entity.broadcastPath;
        fbName = entity.fbname;
        twName = entity.twname;
        userAvatarUrl = entity.userAvatarUrl;
        isSelf = entity.isSelf;
        isOwner = entity.isOwner;
        isOperator = entity.isOperator;
        isBroadcasting = entity.isBroadcasting;
        isViewed = entity.isViewed;
        subscriptionType  = entity.sType ;
        giftPoints =   entity.giftpoints;
        achievement =  entity.achivement;
    }

    public boolean isExtreme(){
        return subscriptionType == 20;
    }

    public boolean isGold(){
        return subscriptionType == 30;
    }

    public boolean isPro() {
        return subscriptionType == 10;
    }

    public boolean isSubscriber() {
        // True for any positive type, including values other than 10, 20 and 30.
        return subscriptionType > 0;
    }

    public boolean hasUsername() {
        return !AppUtils.isEmptyText(username);
    }

    /**
     * Builds a new entity on each call, so later field assignments on this user don't change it.
     */
    public UserEntity toEntity() {
        UserEntity entity = new UserEntity();
        entity.username = username;
        entity.nickname = nickname;
        entity.broadcastPath = broadcastPath;
        entity.fbname = fbName;
        entity.twname = twName;
        entity.userAvatarUrl = userAvatarUrl;
        entity.isSelf = isSelf;
        entity.isOwner = isOwner;
        entity.isOperator = isOperator;
        entity.isBroadcasting = isBroadcasting;
        entity.isViewed = isViewed;
        entity.sType = subscriptionType;
        entity.giftpoints = giftPoints;
        entity.achivement = achievement;
        return entity;
    }
}
