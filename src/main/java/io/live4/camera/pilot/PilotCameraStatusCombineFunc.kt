/*
 * Builds a PilotStatus from a command-value list and a Pilot.FpsRes list, passing them to
 * statusFromCSV in swapped order.
 */
package io.live4.camera.pilot

import io.live4.camera.pilot.api.CmdStatusValue

import rx.functions.Func2

object PilotCameraStatusCombineFunc : Func2<List<CmdStatusValue>, List<Pilot.FpsRes>, PilotStatus> {
  override fun call(csvList: List<CmdStatusValue>, fpsList: List<Pilot.FpsRes>)
      = PilotStatus.statusFromCSV(fpsList, csvList)
}
