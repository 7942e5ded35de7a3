/*
 * Keeps the state of one gift being composed in plain mutable fields, each set and read through
 * its own accessor, with no validation. The only derived values are the gift id, taken from the
 * selected catalog gift when one is set and otherwise from a fallback id, and a check on whether
 * that fallback is positive.
 */
package com.obririo.tinychat.bll.interactors;

import com.obririo.tinychat.dal.GiftCatalogCategoryEntity;
import com.obririo.tinychat.dal.GiftCatalogDataEntity;
import com.obririo.tinychat.dal.GiftCatalogGroupEntity;
import com.obririo.tinychat.dal.GiftSendInfo;

/**
 * Holds the gift the user is composing: the catalog gift, group and category, the message, the
 * origin (where the store was opened from) and the send details. It only stores values and has
 * no other logic.
 */
public class GiftStoreInteractor {
    private GiftCatalogDataEntity giftData;
    private GiftCatalogGroupEntity group;
    private GiftCatalogCategoryEntity category;
    private String message;
    private int origin = 0;

    /**
     * Starts at -1, so hasFallbackId() is false and getGiftId() returns -1 until a fallback is
     * set.
     */
    private int fallbackId = -1;

    public GiftSendInfo getSendInfo() {
        return sendInfo;
    }

    private GiftSendInfo sendInfo;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public GiftCatalogDataEntity getGiftData() {
        return giftData;
    }

    /**
     * A set catalog gift always wins; with none set this returns fallbackId, e.g. -1 by default or
     * 42 after setFallbackId(42).
     */
    public int getGiftId() {
        return giftData != null ? giftData.id: fallbackId;
    }

    public String getMessage() {
        return message;
    }

    public int getOrigin() {
        return origin;
    }

    /**
     * Zero and negatives count as no fallback, so after setFallbackId(0) this is false while
     * getGiftId() still returns 0 when no gift is set.
     */
    public boolean hasFallbackId() {
        return fallbackId > 0;
    }

    public void setFallbackId(int fallbackId) {
        this.fallbackId = fallbackId;
    }

    public GiftCatalogCategoryEntity getCategory() {
        return category;
    }

    public void setGiftData(GiftCatalogDataEntity giftData) {
        this.giftData = giftData;
    }

    public void setGroup(GiftCatalogGroupEntity group) {
        this.group = group;
    }

    public GiftCatalogGroupEntity getGroup() {
        return group;
    }

    public void setCategory(GiftCatalogCategoryEntity category) {
        this.category = category;
    }

    public void setSendInfo(GiftSendInfo sendInfo) {
        this.sendInfo = sendInfo;
    }
}
