/*
 * Holds the app-wide services and state built once from a Context: preferences, camera connection,
 * camera core, Wi-Fi and cellular helpers, bitmap cache, Restream and the active-account logic. It
 * also starts a BillingManager whose listener turns purchase updates into subscription flags in
 * preferences, analytics events and items on a billingEvents stream. Property initializers run in
 * declaration order, and several objects receive this AppState or earlier fields, so that order is
 * part of how construction works. Wi-Fi can be turned off around work, either through disableWifi
 * and reenableWifi with a remembered network id, or through Rx transformers that toggle it per
 * subscription.
 */
package io.live4

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Network
import android.os.Bundle

import com.android.billingclient.api.Purchase
import com.vg.util.SubscriptionMap

import io.live4.analytics.LIVE4Analytics
import io.live4.billy.BillingEvent
import io.live4.billy.BillingManager
import io.live4.billy.SkuDetailsResponse
import io.live4.billy.isActive
import io.live4.camera.gopro.GoproCameraIdentifier
import io.live4.core.CamCore
import io.live4.core.CameraConnect
import io.live4.core.wifiAvailable
import io.live4.network.Cellular
import io.live4.network.DummyCellular
import io.live4.network.ICellular
import io.live4.network.RxWifi
import io.live4.network.WiFi
import io.live4.network.getConnectivityManager
import io.live4.network.getTelephonyManager
import io.live4.restream.Restream

import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import rx.Observable
import rx.Single
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

class AppState(private val context: Context) {

    val analytics: LIVE4Analytics = LIVE4Analytics.getInstance(context)

    companion object {
        private val log: Logger = LoggerFactory.getLogger(AppState::class.java)
    }

    /**
     * Id of the Wi-Fi network turned off by disableWifi, or -1 when none is held; reenableWifi
     * hands it back and resets it to -1.
     */
    private val lastNetworkId = AtomicInteger(-1)

    // billing
    private val billingManager: BillingManager = billingSetup(context)

    private val bitmapCache: PersistentBitmapCache = PersistentBitmapCache(context)

    private val wifi: WiFi = WiFi(context)
    private val live4Prefs: Live4Preferences = Live4Preferences(context)
    /**
     * Declared after live4Prefs because it takes it; the Wi-Fi availability stream is obtained
     * once here and is empty when no connectivity manager is available.
     */
    private val cameraConnect: CameraConnect = CameraConnect(live4Prefs, RxWifi(context), wifiNetworkAvailable(), GoproCameraIdentifier())

    /**
     * A public var, so camCore() returns whichever instance was assigned last.
     */
    var core: CamCore = CamCore(context, cameraConnect, analytics)

    /**
     * A BehaviorSubject, so a late subscriber still receives the latest SKU details pushed into
     * it.
     */
    val subscriptionDetails: BehaviorSubject<SkuDetailsResponse> = BehaviorSubject.create()

    private val restream = Restream(this)
    /**
     * Must stay after restream and live4Prefs: Accounts resolves its initial account in its own
     * constructor by calling prefs() and restream() on this object.
     */
    private val accounts: Accounts = Accounts(this)

    val globalSubs: SubscriptionMap = SubscriptionMap()

    /**
     * Starts false until setInternetReachable is called; the Wi-Fi transformers read it to decide
     * whether Wi-Fi must be turned off.
     */
    private val internetReachable: AtomicBoolean = AtomicBoolean(false)
    private val cellular: ICellular

    init {
        log.debug("AppState() created")

        Live4RemoteConfig.fetchAndActivate()

        val connectivityManager = getConnectivityManager(context)
        val telephonyManager = getTelephonyManager(context)

        // Falls back to DummyCellular when either system service is missing, so cellular() never
        // returns null.
        cellular = if (connectivityManager != null && telephonyManager != null) Cellular(telephonyManager, connectivityManager) else DummyCellular()
    }

    /**
     * Returns Wi-Fi availability events from the connectivity manager, or an empty Observable that
     * completes at once when the manager or its stream is null.
     */
    private fun wifiNetworkAvailable(): Observable<Network> {
        val connectivityManager = getConnectivityManager(context)
        if (connectivityManager != null) {
            val available = connectivityManager.wifiAvailable()

            if (available != null) {
                return available
            }
        }

        return Observable.empty()
    }

    fun camCore(): CamCore {
        return core
    }

    fun isInternetReachable(): Boolean {
        return internetReachable.get()
    }

    fun setInternetReachable(value: Boolean) {
        internetReachable.set(value)
    }

    fun bitmapCache(): PersistentBitmapCache {
        return bitmapCache
    }

    fun prefs(): Live4Preferences {
        return live4Prefs
    }

    fun cellular(): ICellular {
        return cellular
    }

    fun cameraConnect(): CameraConnect {
        return cameraConnect
    }

    fun wifi(): WiFi {
        return wifi
    }

    fun lastNetworkId(): AtomicInteger {
        return lastNetworkId
    }

    fun reenableWifi() {
        // Passes the stored id even when it is -1, then clears it, so a second call with no
        // disableWifi in between passes -1.
        wifi.reenable(lastNetworkId.get())
        lastNetworkId.set(-1)
    }

    fun disableWifi() {
        // A -1 result leaves any earlier stored id in place instead of overwriting it.
        val disabledNetworkId = wifi.disable()
        if (disabledNetworkId != -1) {
            lastNetworkId.set(disabledNetworkId)
        }
    }

    fun restream(): Restream {
        return restream
    }

    fun accounts(): Accounts {
        return accounts
    }

    /**
     * A PublishSubject, so only subscribers already attached see an event; one that subscribes
     * after setup has finished never gets onBillingClientSetupFinished.
     */
    private val billingEvents: PublishSubject<BillingEvent> = PublishSubject.create()

    private fun billingSetup(context: Context): BillingManager {
        val o: BillingManager.BillingUpdatesListener = object : BillingManager.BillingUpdatesListener {

            // True until logPurchaseEvent first runs, which happens only for an active purchase
            // with a known SKU; while true, no purchase-success event is logged and
            // onPurchasesUpdated skips reenableWifi.
            var isNewBillingManagerCreated = true

            override fun onBillingClientSetupFinished() {
                log.debug("billing client setup finished")
                billingEvents.onNext(BillingEvent("onBillingClientSetupFinished"))
            }

            override fun onConsumeFinished(token: String, result: Int) {
                log.debug("billing consume finished")
                billingEvents.onNext(BillingEvent("onConsumeFinished", resultCode = result, purchaseToken = token))
            }

            // Recomputes every flag from scratch: all three are cleared and paidStreamingActivated
            // reset, then each active known purchase sets its flag again. Example: a first update
            // with one active monthly purchase sets the monthly flag, logs no success event
            // because the manager is new, clears isNewBillingManagerCreated and then reenables
            // Wi-Fi.
            override fun onPurchasesUpdated(purchases: List<Purchase>) {
                log.debug("purchases updated " + purchases.size + " " + purchases)
                this@AppState.purchases = purchases
                live4Prefs.isMonthlySubscriptionActive = false
                live4Prefs.isThreeMonthsSubscriptionActive = false
                live4Prefs.isAnnualSubscriptionActive = false

                paidStreamingActivated = false

                val bundle = Bundle()
                val skus = purchases.map { it.sku }

                // The bundle lists every returned SKU, whether active or not.
                bundle.putStringArray("skus", skus.toTypedArray())
                analytics.logEvent("iap_skus_request_ok", bundle)

                for (purchase in purchases) {
                    log.debug("purchase " + purchase)

                    // Inactive purchases are skipped entirely, so they neither set flags nor reach
                    // the unknown-SKU log.
                    if (purchase.isActive()) {

                        when (purchase.sku) {
                            "io.live4.fbpage_yearly" -> {
                                live4Prefs.isAnnualSubscriptionActive = true
                                logPurchaseEvent(purchase.sku, 24.99)
                            }
                            "io.live4.fbpage_monthly_introductory_price" -> {
                                live4Prefs.isMonthlySubscriptionActive = true
                                logPurchaseEvent(purchase.sku, 4.99)
                            }
                            "io.live4.fbpage_3months" -> {
                                live4Prefs.isThreeMonthsSubscriptionActive = true
                                logPurchaseEvent(purchase.sku, 9.99)
                            }
                            "io.live4.restream_promo_yearly" -> {
                                // Shares the annual flag with the yearly SKU;
                                // currentPlanAnalyticsName tells the two apart by the SKU itself.
                                live4Prefs.isAnnualSubscriptionActive = true
                                logPurchaseEvent(purchase.sku, 23.99)
                            }
                            "io.live4.xmas_promo_monthly", "io.live4.xmas_promo_3months", "io.live4.xmas_promo_annual" -> {
                                // The inner when splits the grouped promo SKUs, each setting one
                                // of the three period flags with its own price.
                                when (purchase.sku) {
                                    "io.live4.xmas_promo_annual" -> {
                                        live4Prefs.isAnnualSubscriptionActive = true
                                        logPurchaseEvent(purchase.sku, 20.99)
                                    }
                                    "io.live4.xmas_promo_monthly" -> {
                                        live4Prefs.isMonthlySubscriptionActive = true
                                        logPurchaseEvent(purchase.sku, 3.99)
                                    }
                                    "io.live4.xmas_promo_3months" -> {
                                        live4Prefs.isThreeMonthsSubscriptionActive = true
                                        logPurchaseEvent(purchase.sku, 6.99)
                                    }
                                }
                            }
                            else -> log.error("Unknown SKU: {}", purchase.sku)
                        }
                    }
                }

                // Skipped until some active known purchase has been seen, so an update without one
                // on a fresh manager leaves Wi-Fi as it is.
                if (!isNewBillingManagerCreated) {
                    reenableWifi()
                }
                billingEvents.onNext(BillingEvent("onPurchasesUpdated", purchases = purchases))
            }

            private fun logPurchaseEvent(skuString: String, price: Double) {
                // Because paidStreamingActivated is cleared per update and set right after this
                // check, at most one success event is logged per update, for its first active
                // known purchase, and none for the first such purchase a new manager reports. The
                // price argument is only sent along with that event.
                if (!paidStreamingActivated && !isNewBillingManagerCreated) {
                    val data = bundle("sku", skuString)
                    data.putDouble("price", price)
                    analytics.logEvent("iap_purchase_success", data)
                }

                isNewBillingManagerCreated = false
                paidStreamingActivated = true

                // Runs for every active known purchase while flags are still being set in the
                // loop, so the property ends up reflecting the last call's view of the flags.
                analytics.setUserProperty("subscription", currentPlanAnalyticsName())
            }

            // Cancel and error both reenable Wi-Fi unconditionally, unlike onPurchasesUpdated.
            override fun onPurchaseCancelled() {
                analytics.logEvent("iap_purchase_cancelled")
                reenableWifi()
                billingEvents.onNext(BillingEvent("onPurchaseCancelled"))
            }

            override fun onPurchaseError(resultCode: Int) {
                val bundle = Bundle()
                bundle.putInt("resultCode", resultCode)
                analytics.logEvent("iap_skus_request_error", bundle)

                reenableWifi()
                billingEvents.onNext(BillingEvent("onPurchaseError", resultCode = resultCode))
            }
        }

        val bm = BillingManager(context, o)
        // The manager is started as soon as it is created, during AppState construction.
        bm.start()
        return bm
    }

    /**
     * Set only by the billing listener; empty until the first purchases update.
     */
    var purchases: List<Purchase> = emptyList()
        private set

    fun billingEvents(): Observable<BillingEvent> {
        return billingEvents.asObservable()
    }

    /**
     * True once the latest purchases update contained an active known purchase; cleared at the
     * start of each update.
     */
    var paidStreamingActivated: Boolean = false
        private set

    fun currentPlanAnalyticsName(): String {
        // SKU of the most recent active purchase, used only to tell the Restream promo apart from
        // other annual plans.
        val skuString = purchases.sortedByDescending { it.purchaseTime }.firstOrNull { it.isActive() }?.sku

        // Flags are checked annual, then three months, then monthly, so with annual and monthly
        // both active the result is annual.
        return if (live4Prefs.isAnnualSubscriptionActive) {
            if (skuString == "io.live4.restream_promo_yearly") {
                "rs_promo_annual"
            } else {
                "annual"
            }
        } else if (live4Prefs.isThreeMonthsSubscriptionActive) {
            "3months"
        } else if (live4Prefs.isMonthlySubscriptionActive) {
            "monthly"
        } else {
            "free"
        }
    }

    /**
     * True strictly between two fixed Calendar instants built from the current time with their
     * fields replaced; MONTH is zero-based and MILLISECOND keeps the current value.
     */
    private fun isHappyNewYear(): Boolean {
        val currentDate = Date()

        val specifiedStartDate = Calendar.getInstance()
        val specifiedEndDate = Calendar.getInstance()

        specifiedStartDate[Calendar.YEAR] = 2018
        specifiedStartDate[Calendar.MONTH] = 11
        specifiedStartDate[Calendar.DAY_OF_MONTH] = 20
        specifiedStartDate[Calendar.HOUR_OF_DAY] = 0
        specifiedStartDate[Calendar.MINUTE] = 0
        specifiedStartDate[Calendar.SECOND] = 0

        specifiedEndDate[Calendar.YEAR] = 2019
        specifiedEndDate[Calendar.MONTH] = 0
        specifiedEndDate[Calendar.DAY_OF_MONTH] = 10
        specifiedEndDate[Calendar.HOUR_OF_DAY] = 0
        specifiedEndDate[Calendar.MINUTE] = 0
        specifiedEndDate[Calendar.SECOND] = 0

        return currentDate.after(specifiedStartDate.time) && currentDate.before(specifiedEndDate.time)
    }

    fun defaultWatermark(): Bitmap {
        val r: Resources = context.resources

        if (isHappyNewYear()) {
            val drawable = r.getDrawable(R.drawable.live4_logo_64x64_hny, null)
            return drawableToBitmap(drawable)
        } else {
            var resId = R.drawable.live4_logo200

            when (prefs().activeAccount) {
                Account.Restream -> {
                    // A null profile or a null brandingOn both compare unequal to false, so the
                    // Restream logo is used unless branding is explicitly off.
                    if (restream().cachedProfile()?.brandingOn != false) {
                        resId = R.drawable.live4restream_400x200
                    }
                }
                else -> resId = R.drawable.live4_logo200
            }

            val drawable = r.getDrawable(resId, null)
            return drawableToBitmap(drawable)
        }
    }

    /**
     * Whether Wi-Fi is toggled is decided when the transformer is built, not at subscribe time:
     * with internet reachable and cellular not forced the stream passes through unchanged;
     * otherwise Wi-Fi is disabled on subscribe and the returned id reenabled on unsubscribe,
     * without touching lastNetworkId.
     */
    fun <T> doWithDisabledWifi(): Observable.Transformer<T, T> {
        return if (this.isInternetReachable() && !this.cellular().isForceEnableCellular()) {
            Observable.Transformer { observable -> observable }
        } else {
            // Holds the id returned by wifi.disable for the matching reenable; it is 0 only before
            // a subscription.
            var disableNetworkResult = 0

            Observable.Transformer { o ->
                o.doOnSubscribe { disableNetworkResult = wifi.disable() }
                    .doOnUnsubscribe { wifi.reenable(disableNetworkResult) }
            }
        }
    }

    /**
     * Same rule as doWithDisabledWifi, applied to a Single.
     */
    fun <T> doWithDisabledWifiSingle(): Single.Transformer<T, T> {
        return if (this.isInternetReachable() && !this.cellular().isForceEnableCellular()) {
            Single.Transformer { observable -> observable }
        } else {
            var disableNetworkResult = 0

            Single.Transformer { o ->
                o.doOnSubscribe { disableNetworkResult = wifi.disable() }
                    .doOnUnsubscribe { wifi.reenable(disableNetworkResult) }
            }
        }
    }

    fun initiatePurchaseFlow(activity: Activity, sku: String, subs: String) {
        // Null when no purchase is active, in which case the flow starts without an old SKU; the
        // old SKU is passed even when it equals the requested one.
        val old = purchases.sortedByDescending { it.purchaseTime }.firstOrNull { it.isActive() }?.sku

        // Logs only a real change between plans.
        if (sku != old && old != null) {
            log.debug("upgrade initiated from $old to $sku")
        }

        billingManager.initiatePurchaseFlow(activity, sku, old, subs)
    }
}
