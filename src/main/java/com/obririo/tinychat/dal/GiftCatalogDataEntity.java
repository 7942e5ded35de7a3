/*
 * One catalog gift: id, coins, image, expiry period, name and points.
 */
package com.obririo.tinychat.dal;

public class GiftCatalogDataEntity {
    public int id;
    public int coins;
    public String imageAlt;
    public int expirePeriod;
    public String name;
    public String imageSource;
    public int points;
}
