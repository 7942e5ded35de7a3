/*
 * One subscription plan: stype, title, availability, descriptions and billing periods.
 */
package com.obririo.tinychat.dal;

public class SubscriptionEntity {

    public int stype;
    public String title;
    public boolean availible;
    public SubscriptionDescEntity[] desc;
    public SubscriptionPeriodEntity[] periods;

}
