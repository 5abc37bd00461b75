/*
 * Delays an RxJava 1 Observable<out Void> by delaySecs seconds. The signature fits a repeatWhen
 * handler, so a value of 5 pushes each notification back 5 seconds.
 */
package io.live4

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.functions.Func1

internal class DelaySecondsFunc(private val delaySecs: Int) : Func1<Observable<out Void>, Observable<*>> {
    override fun call(observable: Observable<out Void>): Observable<*> {
        return observable.delay(delaySecs.toLong(), TimeUnit.SECONDS)
    }
}
