/*
 * Traces each command-value list, null included, to PilotCamera.statusLog under a "status list"
 * label.
 */
package io.live4.camera.pilot

import io.live4.camera.pilot.api.CmdStatusValue

import rx.functions.Action1

object PilotCameraStatusLogListFunc : Action1<List<CmdStatusValue>> {
  override fun call(list: List<CmdStatusValue>?) {
    PilotCamera.statusLog.trace("status list {}", list)
  }
}
