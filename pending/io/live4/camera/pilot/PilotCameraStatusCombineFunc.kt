package io.live4.camera.pilot

import io.live4.camera.pilot.api.CmdStatusValue

import rx.functions.Func2

object PilotCameraStatusCombineFunc : Func2<MutableList<CmdStatusValue>, MutableList<Pilot.FpsRes>, PilotStatus> {
  override fun call(csvList: MutableList<CmdStatusValue>, fpsList: MutableList<Pilot.FpsRes>)
      = PilotStatus.statusFromCSV(fpsList, csvList)
}
