/*
 * Makes sure the camera runs at nearestFpsRes before the caller goes on. If the current fps and
 * resolution already match, the initial status is emitted with no prompt. Otherwise the user
 * confirms the change, and the flow is the same as the broadcast variant: stop recording, set the
 * resolution on IO, dismiss "badresolution" on the main thread, and emit the new status.
 */
package io.live4

import io.live4.camera.FpsRes
import io.live4.camera.ICamera
import io.live4.camera.ICameraStatus
import io.live4.model.UserCancelException
import rx.Emitter
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

class EnsureSupportedResolutionAction(
        private val activity: LiveStreamActivity,
        private val nearestFpsRes: FpsRes,
        private val initialStatus: ICameraStatus,
        private val camera: ICamera
) : Action1<Emitter<ICameraStatus>> {

    override fun call(emitter: Emitter<ICameraStatus>) {
        // The video standard is ignored here: same fps and resolution but a different standard
        // still counts as supported and skips the prompt.
        if (nearestFpsRes.equalsIgnoringStandard(FpsRes.fpsResFromStatus(initialStatus))) {
            emitter.onNext(initialStatus)
            emitter.onCompleted()
        } else {
            // The current setting, standard included, is built only to be shown next to the target
            // in the confirmation.
            val res = FpsRes(initialStatus.fps, initialStatus.videoResolution,
                    initialStatus.videoStandard)
            activity.resolutionChangeConfirmation(res, nearestFpsRes, {
                activity.all.add(activity.camCore
                        .ensureRecordingStopped()
                        .concatMap {
                            activity.setCameraResolution(camera, initialStatus, nearestFpsRes)
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext {
                            activity.comments.dismissComment("badresolution")
                        }
                        .subscribe(emitter))
            }, {
                emitter.onError(UserCancelException("user did not allow to change resolution"))
            })
        }
    }


}
