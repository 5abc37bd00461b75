/*
 * Reacts to a system comment by asking for user-videos permission, then dismissing the
 * "fbuservideos" comment.
 */
package io.live4

import io.live4.model.SystemComment

internal class OnLiveHandler(private val ui: FacebookStreamingUI) : Function1<SystemComment, Unit> {
    override fun invoke(it: SystemComment) {
        ui.askForUserVideosPermission {
            val activity = ui.activity
            activity.comments.dismissComment("fbuservideos")
        }
    }
}
