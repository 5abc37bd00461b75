/*
 * A no-op handler: invoking it with any system comment has no effect.
 */
package io.live4

import io.live4.model.SystemComment

object LiveStreamActivityShowCameraWillNotRecordNotification1 : (SystemComment) -> Unit {
    override fun invoke(it: SystemComment) {}
}
