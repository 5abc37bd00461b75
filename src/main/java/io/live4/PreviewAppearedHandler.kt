/*
 * Asks for user-videos permission when the preview appears. On success it dismisses the
 * "fbuservideos" comment.
 */
package io.live4

import io.live4.model.SystemComment

internal class PreviewAppearedHandler(private val ui: FacebookStreamingUI) : Function1<SystemComment, Unit> {
    override fun invoke(it: SystemComment) {
        ui.askForUserVideosPermission {
            val comments = ui.activity.comments

            comments.dismissComment("fbuservideos")
        }
    }
}
