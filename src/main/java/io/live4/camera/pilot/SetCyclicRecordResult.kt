/*
 * Maps any cyclic-record command status to true without reading it.
 */
package io.live4.camera.pilot

import io.live4.camera.pilot.api.CmdStatusValue

import rx.functions.Func1

object SetCyclicRecordResult : Func1<CmdStatusValue, Boolean> {

    override fun call(value: CmdStatusValue): Boolean = true
}
