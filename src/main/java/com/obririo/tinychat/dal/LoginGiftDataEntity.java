/*
 * Gift entry with its id and picture, author id and name, and a comment.
 */
package com.obririo.tinychat.dal;

public class LoginGiftDataEntity {
    public int giftId;
    public String giftPic;
    public int authorId;
    public String authorName;
    public String comment;
}
