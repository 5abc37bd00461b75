/*
 * Fails with a RuntimeException while the status still reports recording, and otherwise does
 * nothing.
 */
package io.live4

import io.live4.camera.ICameraStatus
import rx.functions.Action1

object LiveStreamActivityOnStopRequestedByUser2 : Action1<ICameraStatus> {
    override fun call(s: ICameraStatus) {
        if (s.isRecording) throw RuntimeException("can not stop recording. retrying.")
    }
}
