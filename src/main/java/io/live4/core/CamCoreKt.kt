/*
 * Extension functions switch a GoPro camera's live stream to 720 or back to 480 lines and emit
 * true once the camera has accepted the change. Any other camera emits false without contacting
 * it.
 */
package io.live4.core

import io.live4.camera.ICamera
import io.live4.camera.gopro.GoproCamera
import io.live4.camera.gopro.GoproMode
import io.live4.camera.gopro.GoproModel
import rx.Single

/**
 * Only H5 Black, H5 Session and H7 Black are handled here. The H7 must first enter broadcast mode
 * before its resolution is set.
 */
fun ICamera.enable720p(): Single<Boolean> = when ((this as? GoproCamera)?.model) {
  GoproModel.H5_BLACK, GoproModel.H5_SESSION -> (this as GoproCamera).setStreamResolution(720).map { true }
  GoproModel.H7_BLACK -> (this as GoproCamera).setMode(GoproMode.Broadcast, 0)
      .toSingle()
      .flatMap { (this as GoproCamera).setStreamResolution(720) }
      .map { true }
  else -> Single.just(false)
}

fun ICamera.disable720p(): Single<Boolean> = when ((this as? GoproCamera)?.model) {
  GoproModel.H5_BLACK, GoproModel.H5_SESSION -> (this as GoproCamera).setStreamResolution(480).map { true }
  GoproModel.H6_BLACK, GoproModel.H7_BLACK -> (this as GoproCamera).setMode(GoproMode.Video, 0)
      .toSingle()
      .flatMap { (this as GoproCamera).setStreamResolution(480) }
      .map { true }
  else -> Single.just(false)
}
