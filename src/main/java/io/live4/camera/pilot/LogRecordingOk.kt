/*
 * Debug-logs a fixed recording-ok message for each status, reading none of its fields.
 */
package io.live4.camera.pilot

import io.live4.camera.ICameraStatus

import rx.functions.Action1

object LogRecordingOk : Action1<ICameraStatus> {
	override fun call(status: ICameraStatus) {
		PilotCamera.log.debug("recording ok")
	}
}
