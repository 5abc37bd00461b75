/*
 * Adapts BillingManager update callbacks into a stream of BillingEvent items on an Rx Observer.
 * Each callback pushes one event labelled with the callback's name. It never calls onCompleted or
 * onError, so the stream stays open.
 */
package io.live4.billy

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import rx.Observer

class RxBillingUpdatesListener(private val emitter: Observer<BillingEvent>) : BillingManager.BillingUpdatesListener {

    override fun onBillingClientSetupFinished() {
        emitter.onNext(BillingEvent("onBillingClientSetupFinished"))
    }

    /**
     * Both the consumed token and the result code are carried in the event.
     */
    override fun onConsumeFinished(token: String, @BillingClient.BillingResponse result: Int) {
        emitter.onNext(BillingEvent("onConsumeFinished", resultCode = result, purchaseToken = token))
    }

    /**
     * The purchases list is passed on as given.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        emitter.onNext(BillingEvent("onPurchasesUpdated", purchases = purchases))
    }

    override fun onPurchaseCancelled() {
        emitter.onNext(BillingEvent("onPurchaseCancelled"))
    }

    override fun onPurchaseError(resultCode: Int) {
        emitter.onNext(BillingEvent("onPurchaseError"))
    }

}//class RxBillingUpdatesListener
