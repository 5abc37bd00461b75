/*
 * Delays each item of the given Void stream by one second, using delay's default computation
 * scheduler.
 */
package io.live4.camera.pilot

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.functions.Func1

object OneSecondDelay : Func1<Observable<out Void>, Observable<*>> {
	override fun call(observable: Observable<out Void>) = observable.delay(1, TimeUnit.SECONDS)
}
