// A stand-in of the Google Play Billing Library 1.x class the app calls (a billing service that
// cannot be had here). It answers unpaid: no purchases, and every purchase flow ends canceled.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** What the store holds for this user: nothing, unless a test puts a purchase here. */
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType()));
        }
        main.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (ownedPurchases) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(ownedPurchases));
        }
    }

    /**
     * The flow opens and the user leaves it: the listener hears USER_CANCELED. Only where a test
     * has put purchases in the store does the flow end OK with them.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> owned = queryPurchases(params.getSkuType()).getPurchasesList();
        main.post(() -> listener.onPurchasesUpdated(owned.isEmpty() ? BillingResponse.USER_CANCELED : BillingResponse.OK, owned));
        return BillingResponse.OK;
    }
}
