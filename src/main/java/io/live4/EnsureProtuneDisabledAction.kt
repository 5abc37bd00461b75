/*
 * Makes sure Protune is off before the caller goes on. If the initial status already shows it off,
 * it emits true and completes at once. Otherwise the user is asked to confirm. On Ok, recording is
 * stopped and Protune disabled on an IO thread, and that result goes to the emitter. On cancel,
 * the emitter fails with UserCancelException.
 */
package io.live4

import io.live4.camera.ICamera
import io.live4.camera.ICameraStatus
import io.live4.camera.gopro.GoproCamera
import io.live4.model.UserCancelException
import rx.Emitter
import rx.functions.Action1
import rx.schedulers.Schedulers

class EnsureProtuneDisabledAction(
        private val activity: LiveStreamActivity,
        private val initialStatus: ICameraStatus,
        private val camera: ICamera?
) : Action1<Emitter<Any>> {

    override fun call(emitter: Emitter<Any>) {
        if (initialStatus.isProtuneEnabled()) {
            activity.disableProtuneConfirmation({
                // The subscription is kept in activity.all, and disabling runs only after
                // ensureRecordingStopped emits, through concatMap.
                activity.all.add(activity.camCore
                        .ensureRecordingStopped()
                        .concatMap {
                            (camera as GoproCamera).disableProtune()
                        }
                        .subscribeOn(Schedulers.io())
                        .subscribe(emitter))
            }, {
                emitter.onError(UserCancelException("user did not allow to disable protune"))
            })
        } else {
            emitter.onNext(true)
            emitter.onCompleted()
        }
    }
}
