// A stand-in of the Google Play Billing Library 1.x class the app calls (a billing service that
// cannot be had here). It answers unpaid: no purchases, and every purchase flow ends canceled.
package com.android.billingclient.api;

public class BillingFlowParams {
    private final String sku;
    private final String type;
    private final String oldSku;

    private BillingFlowParams(String sku, String type, String oldSku) {
        this.sku = sku;
        this.type = type;
        this.oldSku = oldSku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return type;
    }

    public String getOldSku() {
        return oldSku;
    }

    public static final class Builder {
        private String sku;
        private String type;
        private String oldSku;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setOldSku(String oldSku) {
            this.oldSku = oldSku;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, type, oldSku);
        }
    }
}
