/*
 * Extracts the raw value string from a command status reply, unchanged.
 */
package io.live4.camera.pilot

import io.live4.camera.pilot.api.CmdStatusValue

import rx.functions.Func1

object FirmwareVersion : Func1<CmdStatusValue, String> {
	override fun call(value: CmdStatusValue) = value.value
}
