/*
 * Shows, replaces or removes the "enable720" system comment on the live stream screen, based on
 * whether the GoPro camera can stream 720p, whether 720p is both enabled and paid for, and whether
 * suggestions are still on. The incoming string is ignored, so the caller alone decides when this
 * runs.
 */
package io.live4

import io.live4.billy.Live4Products
import io.live4.camera.gopro.GoproCamera
import io.live4.camera.gopro.can720p
import io.live4.model.SystemComment
import rx.functions.Action1

class Enable720CommentAction(
        private val activity: LiveStreamActivity,
        private val camera: GoproCamera
) : Action1<String> {

    override fun call(s: String?) {
        val canStream720p = camera.can720p()
        // 720p counts as wanted only when the pref is on and paid streaming is activated; either
        // one alone is not enough.
        val wantStream720p = activity.prefs.is720pEnabled && activity.appState.paidStreamingActivated
        val suggest720p = activity.prefs.suggest720p
        activity.log.debug("canStream720p $canStream720p wantStream720p $wantStream720p suggest720p $suggest720p")
        if (suggest720p) {
            if (!wantStream720p && canStream720p) {
                // Any existing "enable720" comment is dismissed before the new one is posted under
                // the same id.
                activity.comments.dismissComment("enable720")
                activity.comments.postSystemComment(SystemComment("enable720",
                        "Streaming at 480p <a>Enable HD</a> (BETA)",
                        onClick = {
                            if (!activity.appState.paidStreamingActivated) {
                                // Without paid streaming, the tap opens the purchase screen
                                // instead of turning 720p on.
                                activity.goToBuyActivity(Live4Products.SKU_DEFAULT, Live4Products.regularFbStreamingSKUs)
                            }
                            else {
                                activity.prefs.is720pEnabled = true
                            }
                        }))
            }
            if (wantStream720p && canStream720p) {
                activity.comments.dismissComment("enable720")
                // Tapping Ok clears suggest720p, so later calls fall to the else branch and only
                // dismiss the comment.
                activity.comments.postSystemComment(SystemComment("enable720",
                        "BETA HD streaming enabled. <a>Ok</a>",
                        onClick = {
                            activity.comments.dismissComment("enable720")
                            activity.prefs.suggest720p = false
                        }))
            }
        } else {
            activity.comments.dismissComment("enable720")
        }
    }
}
