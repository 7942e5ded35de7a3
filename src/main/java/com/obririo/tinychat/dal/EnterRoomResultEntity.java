/*
 * Outcome of entering a room: access flags, the own user, room details, captcha data, instance id
 * and error code.
 */
package com.obririo.tinychat.dal;

public class EnterRoomResultEntity {
    public boolean passwordRequired;
    public boolean lurker;
    public boolean entered;
    public UserEntity selfuser;
    public boolean closed;
    public boolean requirePushToTalk;
    public String avatarUrl;
    public String roomname;
    public String captcha;
    public String captchaUrl;
    public String backgroundUrl;
    public long roomInstanceId;
    public String errorcode;
}
