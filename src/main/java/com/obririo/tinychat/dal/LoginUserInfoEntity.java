/*
 * Account details returned with a login: GDPR check flag, stype, email, avatar, points, coins,
 * subscription messages, interval and end time, achievement, a hash and a gift list.
 */
package com.obririo.tinychat.dal;

public class LoginUserInfoEntity {
    public boolean gdprCheck;
    public int stype;
    public String email;
    public boolean promoted;
    public String avatar;
    public int points;
    public int coins;
    public String currentSubscriptionMessage;
    public String currentSubscriptionMessageShort;
    public String currentSubscriptionPlanInterval;
    public long currentSubscriptionEnd;
    public String achivement;
    public String intercom_hash;
    public LoginGiftDataEntity[] giftData;
}
