/*
 * Traces each status, null included, on PilotCamera.statusLog.
 */
package io.live4.camera.pilot

import rx.functions.Action1

object PilotCameraStatusLogFunc : Action1<PilotStatus> {
  override fun call(status: PilotStatus?) {
    PilotCamera.statusLog.trace("status {}", status)
  }
}
