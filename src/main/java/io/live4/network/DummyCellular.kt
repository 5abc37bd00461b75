package io.live4.network

import rx.Observable

/**
 * Used when the phone has no telephony or connectivity service: no mobile internet.
 */
class DummyCellular : ICellular {
    override fun cellularInternetAvailable(): Observable<Boolean> = Observable.just(false)

    override fun networkTypeName(): Observable<String> = Observable.just("UNAVAILABLE")

    override fun isForceEnableCellular(): Boolean = false

    override fun forceEnableCellular(enable: Boolean) {}

    override fun start() {}

    override fun stop() {}
}
