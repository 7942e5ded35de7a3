/*
 * Availability flag plus a list of feature strings for a subscription description.
 */
package com.obririo.tinychat.dal;

public class SubscriptionDescEntity {
    public boolean available;
    public String[] features;
}
