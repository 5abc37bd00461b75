package io.live4

import io.live4.camera.gopro.GoproCamera
import io.live4.camera.gopro.GoproMode
import io.live4.camera.gopro.GoproStatus

import rx.Emitter
import rx.functions.Action1

/**
 * Emits true and completes at once when the camera is in plain Video (sub-mode 0) or Broadcast.
 * Otherwise the user is asked first: EnsureVideoModeStart switches to Video, EnsureVideoModeCancel
 * fails the stream with UserCancelException.
 */
class EnsureVideoModeAction(
        val activity: LiveStreamActivity,
        private val initialStatus: GoproStatus,
        val camera: GoproCamera
) : Action1<Emitter<Any>> {
    override fun call(emitter: Emitter<Any>) {
        if ((initialStatus.isVideoMode() && initialStatus.subMode == 0) || initialStatus.goproMode == GoproMode.Broadcast) {
            emitter.onNext(true)
            emitter.onCompleted()
        } else {
            activity.modeChangeConfirmation(EnsureVideoModeStart(this, emitter), EnsureVideoModeCancel(emitter))
        }
    }
}
