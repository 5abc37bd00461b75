/*
 * Completes the emitter with true straight away when the status is already plain video (submode 0)
 * or broadcast. Otherwise it asks the activity to confirm a mode change, which either switches the
 * camera to video or fails the stream.
 */
package io.live4

import io.live4.camera.gopro.GoproCamera
import io.live4.camera.gopro.GoproMode
import io.live4.camera.gopro.GoproStatus
import rx.Emitter
import rx.functions.Action1
import java.util.concurrent.CancellationException

class LiveStreamActivityEnsureVideoMode1(private val activity: LiveStreamActivity, private val initialStatus: GoproStatus, private val camera: GoproCamera) : Action1<Emitter<Any>> {
    override fun call(emitter: Emitter<Any>) {
        // video mode only counts when the submode is the plain video submode
        val isPlainVideoMode = initialStatus.isVideoMode() && initialStatus.subMode == 0
        val isBroadcastMode = initialStatus.goproMode == GoproMode.Broadcast
        if (isPlainVideoMode || isBroadcastMode) {
            emitter.onNext(true)
            emitter.onCompleted()
        } else {
            // On confirmation the emitter is passed on to switchMode. Cancelling instead ends the
            // stream with a CancellationException.
            activity.modeChangeConfirmation({ activity.switchMode(camera, GoproMode.Video, emitter) }, { emitter.onError(CancellationException()) })
        }
    }
}
