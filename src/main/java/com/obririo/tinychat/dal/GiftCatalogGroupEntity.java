/*
 * Named, numbered group of catalog gifts within a category.
 */
package com.obririo.tinychat.dal;

public class GiftCatalogGroupEntity {
    public int groupId;
    public String groupName;
    public GiftCatalogDataEntity[] gifts;
}
