/*
 * Replaces a current-record-time entry whose status is "1" with the supplied currentTimeCmd
 * stream, each item re-stamped to status "1"; any other value passes through as a one-item stream.
 */
package io.live4.camera.pilot

import io.live4.camera.pilot.api.CmdStatusValue
import io.live4.camera.pilot.api.IntGetter

import rx.Observable
import rx.functions.Func1

class PilotCameraStatusObservableFunc(
  val currentTimeCmd: Observable<CmdStatusValue>
) : Func1<CmdStatusValue, Observable<CmdStatusValue>> {

  override fun call(value: CmdStatusValue) =
    if (IntGetter.CURRENT_RECORD_TIME.cmd == value.cmd && value.status == "1")
      currentTimeCmd.map(PilotCameraStatusCmdValueFunc)
    else
      Observable.just(value)
}
