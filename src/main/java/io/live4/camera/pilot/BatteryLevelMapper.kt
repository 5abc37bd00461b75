/*
 * Turns a numeric battery code into a Battery level: 0 is three bars, counting down to 3 as dying,
 * and 5 means charging.
 */
package io.live4.camera.pilot

import io.live4.camera.ICameraFullStatus
import io.live4.camera.ICameraFullStatus.Battery

import rx.functions.Func1

object BatteryLevelMapper : Func1<Int?, ICameraFullStatus.Battery> {
	override fun call(value: Int?) = when (value) {
		0 -> Battery.ThreeBars
		1 -> Battery.TwoBars
		2 -> Battery.OneBar
		3 -> Battery.Dying
		5 -> Battery.Charging
		else -> {
			PilotCamera.log.error("Unknown battery level: {}", value)
			Battery.Undefined
		}
	}
}
