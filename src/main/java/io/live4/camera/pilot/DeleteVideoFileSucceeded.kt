/*
 * Maps any command status reply to true without inspecting its value.
 */
package io.live4.camera.pilot

import io.live4.camera.pilot.api.CmdStatusValue

import rx.functions.Func1

object DeleteVideoFileSucceeded : Func1<CmdStatusValue, Boolean> {
	override fun call(value: CmdStatusValue) = true
}
