package io.live4.camera.pilot

import io.live4.camera.pilot.api.CmdStatusValue

import rx.functions.Func1

object MediaFileDuration : Func1<CmdStatusValue, String> {
	// Takes the seconds after "Length:" and formats them as hh:mm:ss
	override fun call(value: CmdStatusValue): String {
		// The seconds must directly follow "Length:". For example, "Length:3725 sec" gives 3725. A
		// missing label, or a first token that is not an integer, throws.
		val result = value.value.split("Length:".toRegex()).dropLastWhile({ it.isEmpty() })[1].split(" ".toRegex()).dropLastWhile({ it.isEmpty() })[0].toInt()
		// 3725 becomes 01:02:05 (1 hour, 2 minutes, 5 seconds). Hours are not wrapped at 24.
		return String.format("%02d:%02d:%02d", result/3600, (result % 3600)/60, result % 60)
	}
}
