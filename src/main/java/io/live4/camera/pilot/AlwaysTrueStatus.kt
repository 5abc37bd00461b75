/*
 * Camera status predicate that accepts every status without reading any of its fields.
 */
package io.live4.camera.pilot

import io.live4.camera.ICameraStatus

import rx.functions.Func1

object AlwaysTrueStatus : Func1<ICameraStatus, Boolean> {
	override fun call(status: ICameraStatus) = true
}
