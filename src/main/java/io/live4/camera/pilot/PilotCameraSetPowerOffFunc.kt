/*
 * Ignores the command reply, even a null one, and returns true.
 */
package io.live4.camera.pilot

import io.live4.camera.pilot.api.CmdStatusValue

import rx.functions.Func1

object PilotCameraSetPowerOffFunc : Func1<CmdStatusValue, Boolean> {
  override fun call(value: CmdStatusValue?) = true
}
