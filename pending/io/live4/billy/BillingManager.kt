package io.live4.billy

import com.android.billingclient.api.Purchase
import io.live4.toJSONObjectOrNull

/**
 * Yields -42 when the JSON lacks "purchaseState", so a missing field never reads as state 0.
 */
fun Purchase.purchaseState() : Int? {
        return originalJson?.toJSONObjectOrNull()?.optInt("purchaseState", -42)
}

/**
 * Only state 0 counts; a null or sentinel state is inactive.
 */
fun Purchase.isActive() : Boolean {
        return purchaseState() == 0
}
