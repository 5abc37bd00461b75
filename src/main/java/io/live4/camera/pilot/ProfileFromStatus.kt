/*
 * Builds the LRV profile from a status's video resolution and fps; a null fps becomes
 * FPS.Undefined first.
 */
package io.live4.camera.pilot

import io.live4.camera.FPS
import io.live4.camera.ICameraStatus
import io.live4.camera.LRVProfile

import rx.functions.Func1

object ProfileFromStatus : Func1<ICameraStatus, LRVProfile> {
	override fun call(status: ICameraStatus) = Pilot.profile(status.videoResolution, status.fps ?: FPS.Undefined)
}
