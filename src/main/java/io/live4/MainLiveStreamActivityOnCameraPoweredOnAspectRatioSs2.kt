/*
 * Predicate that drops the Undefined video resolution, so only defined resolutions pass
 * downstream.
 */
package io.live4

import io.live4.camera.VideoResolution

import rx.functions.Func1

internal object MainLiveStreamActivityOnCameraPoweredOnAspectRatioSs2 : Func1<VideoResolution, Boolean> {
    override fun call(videoResolution: VideoResolution): Boolean {
        return videoResolution != VideoResolution.Undefined
    }
}
