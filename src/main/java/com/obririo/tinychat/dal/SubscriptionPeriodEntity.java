/*
 * Serializable billing option of a subscription: type, name, cost, discount, role, availability,
 * interval, bonus and level.
 */
package com.obririo.tinychat.dal;

import java.io.Serializable;

public class SubscriptionPeriodEntity implements Serializable {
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
