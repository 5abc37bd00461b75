// A stand-in of the Google Play Billing Library 1.x class the app calls (a billing service that
// cannot be had here). It answers unpaid: no purchases, and every purchase flow ends canceled.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    /** A placeholder price by the plan's length. */
    public String getPrice() {
        if (sku.contains("monthly")) {
            return "$4.99";
        } else if (sku.contains("3months")) {
            return "$9.99";
        } else if (sku.contains("yearly") || sku.contains("annual")) {
            return "$29.99";
        }
        return "$0.99";
    }

    @Override
    public String toString() {
        return "SkuDetails " + sku + " " + getPrice();
    }
}
