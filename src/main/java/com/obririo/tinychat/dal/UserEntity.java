/*
 * Serializable chat user: username and stype, owner, operator, broadcasting, viewed and self
 * flags, broadcast path, gift points, achievement, nickname, avatar and social names.
 */
package com.obririo.tinychat.dal;

import java.io.Serializable;

public class UserEntity implements Serializable {
    public String username;
    public int sType;
    public boolean isOwner;
    public boolean isOperator;
    public boolean isBroadcasting;
    public boolean isViewed;
    public String broadcastPath;
    public int giftpoints;
    public String achivement;
    public boolean isSelf;
    public String nickname;
    public String userAvatarUrl;
    public String twname;
    public String fbname;
}
