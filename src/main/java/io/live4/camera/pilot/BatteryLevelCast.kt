/*
 * Narrows a Long battery reading to Int; toInt keeps only the low 32 bits.
 */
package io.live4.camera.pilot

import rx.functions.Func1

object BatteryLevelCast : Func1<Long, Int> {
	override fun call(it: Long) = it.toInt()
}
