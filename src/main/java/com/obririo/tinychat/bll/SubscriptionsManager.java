/*
 * Maps a numeric subscription type to its background drawable, text color, dark color and title,
 * and maps an interval code to its label. Types 10, 20 and 30 select the pro, extreme and gold
 * resources. Any other value, such as 0, falls back to a guest or neutral default.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import com.obririo.tinychat.os.AppUtils;

public class SubscriptionsManager {

    public static int getTypeBackground(int subscriptionType) {
        switch (subscriptionType){
            case 10: return R.drawable.background_roud_corners_pro;
            case 20: return R.drawable.background_roud_corners_extreme;
            case 30: return R.drawable.background_roud_corners_gold;
        }
        // Reached for every type other than 10, 20 or 30.
        return R.drawable.background_roud_corners_guest;
    }

    public static int getTypeColor(int subscriptionType) {

        switch (subscriptionType){
            case 10: return AppUtils.getColorResource(R.color.subscriptions_pro);
            case 20: return AppUtils.getColorResource(R.color.subscriptions_extreme);
            case 30: return AppUtils.getColorResource(R.color.subscriptions_gold);
        }
        // Unknown types get the same light color here as in getTypeDarkColor.
        return AppUtils.getColorResource(R.color.light);
    }

    public static int getTypeDarkColor(int subscriptionType) {

        switch (subscriptionType){
            case 10: return AppUtils.getColorResource(R.color.subscriptions_pro_dark);
            case 20: return AppUtils.getColorResource(R.color.subscriptions_extreme_dark);
            case 30: return AppUtils.getColorResource(R.color.subscriptions_gold_dark);
        }
        return AppUtils.getColorResource(R.color.light);
    }

    public static String getTypeTitle(int subscriptionType) {

        switch (subscriptionType){
            case 10: return AppUtils.getString(R.string.subscriptions_type_pro);
            case 20: return AppUtils.getString(R.string.subscriptions_type_extreme);
            case 30: return AppUtils.getString(R.string.subscriptions_type_gold);
        }
        // Unknown types get the upgrade title instead of a tier name.
        return AppUtils.getString(R.string.subscriptions_type_upgrade);
    }

    public static String getIntervalTitle(String interval) {

        // A switch on a String throws NullPointerException when interval is null.
        switch (interval){
            case "month": return AppUtils.getString(R.string.subscriptions_interval_month);
            case "year": return AppUtils.getString(R.string.subscriptions_interval_year);
        }
        // Any interval other than "month" or "year" yields null, so callers must handle a missing
        // label.
        return null;
    }
}
