/*
 * Pairs a billing response code with the SKU details returned.
 */
package io.live4.billy

import com.android.billingclient.api.SkuDetails

data class SkuDetailsResponse(val responseCode: Int, val skuDetailsList: List<SkuDetails>)
