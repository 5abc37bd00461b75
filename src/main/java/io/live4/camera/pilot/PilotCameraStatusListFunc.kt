/*
 * Identity mapping that returns the same mutable list instance unchanged, without copying it.
 */
package io.live4.camera.pilot

import io.live4.camera.pilot.api.CmdStatusValue

import rx.functions.Func1

object PilotCameraStatusListFunc : Func1<MutableList<CmdStatusValue>, MutableList<CmdStatusValue>> {
  override fun call(list: MutableList<CmdStatusValue>) = list
}
