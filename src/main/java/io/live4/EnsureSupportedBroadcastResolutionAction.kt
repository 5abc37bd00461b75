/*
 * Always asks the user to confirm switching the camera from its current fps, resolution and
 * standard to nearestFpsRes, with no check for a match first. On Ok, it stops recording, sets the
 * resolution on an IO thread, then clears the "badresolution" comment on the main thread and
 * forwards the new status to the emitter. Declining fails the emitter with UserCancelException.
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

class EnsureSupportedBroadcastResolutionAction(
        private val activity: LiveStreamActivity,
        private val initialStatus: ICameraStatus,
        private val nearestFpsRes: FpsRes,
        private val camera: ICamera
) : Action1<Emitter<ICameraStatus>> {

    override fun call(emitter: Emitter<ICameraStatus>) {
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
                        // Runs on the main thread because of observeOn, once for each status the
                        // resolution change emits.
                        activity.comments.dismissComment("badresolution")
                    }
                    .subscribe(emitter))
        }, {
            emitter.onError(UserCancelException("user did not allow to change resolution"))
        })
    }
}
