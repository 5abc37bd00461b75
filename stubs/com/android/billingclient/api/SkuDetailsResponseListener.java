// A stand-in of the Google Play Billing Library 1.x class the app calls (a billing service that
// cannot be had here). It answers unpaid: no purchases, and every purchase flow ends canceled.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
