/*
 * Cancel callback for the video-mode prompt that fails the given emitter with UserCancelException.
 */
package io.live4

import io.live4.model.UserCancelException
import rx.Emitter

class EnsureVideoModeCancel(
        private val emitter: Emitter<Any>
) : () -> Unit {

    override fun invoke() {
        emitter.onError(UserCancelException("user did not allow to set video mode"))
    }
}
