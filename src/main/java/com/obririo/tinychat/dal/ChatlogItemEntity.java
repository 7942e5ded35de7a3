/*
 * Serializable record of one chat log message: sender, text and its HTML form, read and viewed
 * flags, color, receive time, display timing, and private or gift details.
 */
package com.obririo.tinychat.dal;

import java.io.Serializable;
import java.util.Calendar;

public class ChatlogItemEntity implements Serializable{

    public UserEntity userEntity;
    public String message_text;
    public boolean isRead;
    public boolean isViewed;
    public int color;
    public Calendar receiveTime;
    public long showTimeStart;
    public long showTimeAmount;
    public CharSequence messageAsHtml;
    public boolean jagged;

    public boolean isPrivate;
    public String senderAvatarUrl;
    public String chatname;
    public String giftUrl;
    public String language;
}
