/*
 * Checks each new camera status against the nearest supported resolution, for broadcast-only or
 * streaming use. When the camera is in video mode at a different resolution, it posts a system
 * comment offering to switch. Clicking that comment runs the matching ensure call: success logs
 * the change and clears the comment, and any error is logged as a cancelled change. The key
 * badresolution links posting and dismissal.
 */
package io.live4

import io.live4.camera.FpsRes
import io.live4.camera.gopro.GoproCamera
import io.live4.camera.gopro.GoproMode
import io.live4.camera.gopro.GoproStatus
import io.live4.model.SystemComment
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class LiveStreamActivityUnsupportedResolutionNotificationFpsres2(private val activity: LiveStreamActivity, private val camera: GoproCamera) : Action1<GoproStatus> {
    override fun call(s: GoproStatus) {
        val nextRes = if (activity.willBroadcastOnly(camera)) {
            camera.nearestSupportedBroadcastResolution(s)
        } else {
            camera.nearestSupportedStreamingResolution(s)
        }
        // With no supported option, the method returns before dismissing, so any earlier warning
        // stays posted.
        if(nextRes == null) {
            // no supported resolution to offer
            return
        }
        val curRes = FpsRes.fpsResFromStatus(s)
        // The old warning is cleared first, so a status that is now supported or out of video mode
        // leaves no stale comment.
        activity.comments.dismissComment("badresolution")
        // A warning is posted only in video mode, and only when the nearest option differs from
        // the current one under equalsIgnoringStandard.
        if (!nextRes.equalsIgnoringStandard(curRes) && s.goproMode == GoproMode.Video) {
            val commentString = curRes.niceString() + " not supported. <a>Switch to " + nextRes.niceString() + "</a>?"
            // willBroadcastOnly is read again at click time, so the ensure call follows the state
            // at the click. The status s, however, is the one captured when the comment was
            // posted.
            val onClick = { _: SystemComment ->
                val statusRx = if (activity.willBroadcastOnly(camera)) {
                    activity.ensureSupportedBroadcastResolution(camera, s)
                } else {
                    activity.ensureSupportedResolution(camera, s)
                }
                val sub = statusRx.observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            activity.log.debug("user changed resolution from {} to {}", curRes, nextRes)
                            activity.comments.dismissComment("badresolution")
                        }, { e -> activity.log.debug("user cancelled resolution change from {} to {} " + e, curRes, nextRes, e)
                        })
                camera.addSubs(sub)
            }

            activity.comments.postSystemComment(SystemComment("badresolution", commentString, onClick = onClick))
        }
    }
}
