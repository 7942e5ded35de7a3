/*
 * Titled catalog category holding its gift groups and its own gift list.
 */
package com.obririo.tinychat.dal;

public class GiftCatalogCategoryEntity {
    public String title;
    public GiftCatalogGroupEntity[] groups;
    public GiftCatalogDataEntity[] gifts;
}
