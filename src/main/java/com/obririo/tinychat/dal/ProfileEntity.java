/*
 * A user's profile: name, stype, gender, biography, role, gift points, location, age, avatar and
 * achievement images, progress percentage and gifts.
 */
package com.obririo.tinychat.dal;

public class ProfileEntity {
    public String username;
    public int stype;
    public String gender;
    public String biography;
    public String role;
    public int giftpoints;
    public String location;
    public int age;
    public String avatarUrl;
    public String achieveUrl;
    public int percentToNextAchieve;
    public LoginGiftDataEntity[] gifts;
}
