/*
 * Maps a camera status to its video resolution, pulling the resolution out of a stream of camera
 * status updates.
 */
package io.live4

import io.live4.camera.ICameraStatus
import io.live4.camera.VideoResolution

import rx.functions.Func1

internal object MainLiveStreamActivityOnCameraPoweredOnAspectRatioSs1 : Func1<ICameraStatus, VideoResolution> {
    override fun call(cs: ICameraStatus): VideoResolution {
        return cs.videoResolution
    }
}
