/*
 * True only when the status is recording and its seconds count is at least 1.
 */
package io.live4.camera.pilot

import io.live4.camera.ICameraStatus

import rx.functions.Func1

object IsRecordingLongEnough : Func1<ICameraStatus, Boolean> {
	override fun call(status: ICameraStatus) = status.isRecording && status.seconds >= 1
}
