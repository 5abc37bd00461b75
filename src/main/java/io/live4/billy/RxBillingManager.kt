/*
 * Wraps a Play Billing client in RxJava 1 Singles: one Single for setting up the service
 * connection and one for querying SKU details. The client is built when the manager is
 * constructed. Both Singles come from Single.create, so their work starts only when something
 * subscribes. Neither Single waits for the other.
 */
package io.live4.billy

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.SkuDetailsParams
import org.slf4j.LoggerFactory
import rx.Single

class RxBillingManager(context: Context) {

    companion object {
        internal val log = LoggerFactory.getLogger(RxBillingManager::class.java)!!
    }

    /**
     * Built eagerly with a purchases listener that only logs the response code and purchases, so
     * purchase updates go nowhere else from this class.
     */
    private var mBillingClient: BillingClient = BillingClient.newBuilder(context).setListener { responseCode, purchases ->
        log.debug("responseCode {} purchases {}", responseCode, purchases)
    }.build()

    /**
     * Stored but not cached: each subscriber to this Single triggers its own startConnection call.
     */
    private val serviceConnected: Single<Int> = startServiceConnectionRx()

    fun serviceConnected(): Single<Int> = serviceConnected

    fun querySkuDetailsRx(itemType: String, skuList: List<String>): Single<SkuDetailsResponse> {
        return Single.create { emitter ->
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(itemType)
            mBillingClient.querySkuDetailsAsync(params.build()) { responseCode, skuDetailsList ->
                log.debug("querySkuDetailsAsync {} {}", responseCode.toNiceString(), skuDetailsList)
                // Only OK succeeds, emitting the code with the details list; any other code fails
                // with a BillingServiceException carrying that code.
                when (responseCode) {
                    BillingClient.BillingResponse.OK -> emitter.onSuccess(SkuDetailsResponse(responseCode, skuDetailsList))
                    else -> emitter.onError(BillingServiceException(responseCode))
                }
            }
        }
    }

    private fun startServiceConnectionRx(): Single<Int> {
        return Single.create { emitter ->
            mBillingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResponseCode: Int) {
                    log.debug("Setup finished. Response code: " + billingResponseCode)
                    when (billingResponseCode) {
                        BillingClient.BillingResponse.OK -> emitter.onSuccess(billingResponseCode)
                        else -> emitter.onError(BillingServiceException(billingResponseCode))
                    }
                }

                // A dropped service connection becomes an error; nothing here reconnects.
                override fun onBillingServiceDisconnected() {
                    emitter.onError(BillingServiceDisconnectedException())
                }
            })
        }
    }
}
