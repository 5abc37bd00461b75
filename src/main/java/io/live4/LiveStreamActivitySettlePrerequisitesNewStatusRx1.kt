/*
 * Ignores its input, null included, and returns the same resolution observable given at
 * construction on every call.
 */
package io.live4

import io.live4.camera.ICameraStatus
import rx.Observable
import rx.functions.Func1

class LiveStreamActivitySettlePrerequisitesNewStatusRx1(private val resolution: Observable<ICameraStatus>) : Func1<Any?, Observable<ICameraStatus>> {
    override fun call(o: Any?): Observable<ICameraStatus> {
        return resolution
    }
}
