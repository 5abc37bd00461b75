package io.live4

import io.live4.camera.gopro.GoproMode
import rx.Emitter
import rx.schedulers.Schedulers

class EnsureVideoModeStart(
        private val action: EnsureVideoModeAction,
        private val emitter: Emitter<Any>
) : () -> Unit {

    override fun invoke() {
        // Any recording is stopped before switching to video mode, and the result goes to the
        // emitter.
        action.activity.all.add(action.activity.camCore
                .ensureRecordingStopped()
                .concatMap { action.camera.setMode(GoproMode.Video, 0) }
                .subscribeOn(Schedulers.io())
                .subscribe(emitter))
    }
}
