/*
 * Debug-logs a status's video resolution and fps in the form resolution@fps.
 */
package io.live4.camera.pilot

import io.live4.camera.ICameraStatus

import rx.functions.Action1

object LogFpsResolution : Action1<ICameraStatus> {
	override fun call(status: ICameraStatus) {
		PilotCamera.log.debug("fpsres {}@{}", status.videoResolution, status.fps)
	}
}
