/*
 * Builds a new command value with status forced to "1", keeping cmd and value.
 */
package io.live4.camera.pilot

import io.live4.camera.pilot.api.CmdStatusValue

import rx.functions.Func1

object PilotCameraStatusCmdValueFunc : Func1<CmdStatusValue, CmdStatusValue> {
  override fun call(value: CmdStatusValue) =
    CmdStatusValue(value.cmd, "1", value.value)
}
