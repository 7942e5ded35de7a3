package com.obririo.tinychat.dal;

/**
 * One billing period of a tier: a long cost, plus int discount, bonus and level.
 */
public class SubscriptionPeriodEntity {
    public String type;
    public String name;
    public long cost;
    public int discount;
    public String role;
    public boolean available;
    public String interval;
    public int bonus;
    public int level;
}
