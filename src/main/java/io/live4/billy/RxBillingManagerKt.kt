/*
 * Turns billing response codes into their constant names for log output, such as the SKU query
 * logging in RxBillingManager.
 */
@file:JvmName("RxBillingManagerKt")

package io.live4.billy

import com.android.billingclient.api.BillingClient

/**
 * The JvmName above lets Java call this as RxBillingManagerKt.toNiceString(code). Codes not listed
 * fall through, so 99 becomes "UNKNOWN(99)".
 */
fun Int.toNiceString(): String {
    return when (this) {
        BillingClient.BillingResponse.OK -> "OK"
        BillingClient.BillingResponse.USER_CANCELED -> "USER_CANCELED"
        BillingClient.BillingResponse.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
        BillingClient.BillingResponse.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
        BillingClient.BillingResponse.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
        BillingClient.BillingResponse.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        BillingClient.BillingResponse.ERROR -> "ERROR"
        BillingClient.BillingResponse.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
        BillingClient.BillingResponse.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
        BillingClient.BillingResponse.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
        BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
        else -> "UNKNOWN($this)"
    }
}
