package io.live4.network

import rx.Observable

/**
 * The phone's mobile data: whether it gives internet, its generation, and keeping it up while
 * the Wi-Fi is the camera's.
 */
interface ICellular {
    fun cellularInternetAvailable(): Observable<Boolean>

    /** "UNAVAILABLE" without mobile internet, else the generation, e.g. "4G/LTE". */
    fun networkTypeName(): Observable<String>

    fun isForceEnableCellular(): Boolean

    fun forceEnableCellular(enable: Boolean)

    /** Requests the mobile network, so that it stays up beside the camera's Wi-Fi. */
    fun start()

    fun stop()
}
