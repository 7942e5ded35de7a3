/*
 * Serializable record of a gift with its name, image, store and comment, plus the recipient's and
 * sender's names, links and in-room ids.
 */
package com.obririo.tinychat.dal;

import java.io.Serializable;

public class GiftEntity implements Serializable {
    public GiftEntity(){
    }

    /**
     * Sets only giftName; every other field keeps its default.
     */
    public GiftEntity(String name){
        this.giftName =name;
    }
    public String giftName;
    public String giftUrl;
    public String giftStore;
    public String giftComment;
    public String toUsername;
    public String toUrl;
    public String toAchievement;
    public int toPoints;
    public String toIdInRoom;
    public String fromUsername;
    public String fromUrl;
    public String fromIdInRoom;
    public int giftExt;


}
