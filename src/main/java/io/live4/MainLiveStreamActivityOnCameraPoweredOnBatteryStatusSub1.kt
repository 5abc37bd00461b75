/*
 * Fits the repeatWhen signature: each notification from the incoming observable is delayed by ten
 * seconds before being passed on.
 */
package io.live4

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.functions.Func1

internal object MainLiveStreamActivityOnCameraPoweredOnBatteryStatusSub1 : Func1<Observable<out Void>, Observable<*>> {
    override fun call(noff: Observable<out Void>): Observable<out Void> {
        return noff.delay(10, TimeUnit.SECONDS)
    }
}
