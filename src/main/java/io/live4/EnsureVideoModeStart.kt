/*
 * Confirm callback for the video-mode prompt that has the activity switch the action's camera to
 * video mode and report to the emitter.
 */
package io.live4

import io.live4.camera.gopro.GoproMode
import rx.Emitter

class EnsureVideoModeStart(
        private val action: EnsureVideoModeAction,
        private val emitter: Emitter<Any>
) : () -> Unit {

    override fun invoke() {
        action.activity.switchMode(action.camera, GoproMode.Video, emitter)
    }
}
