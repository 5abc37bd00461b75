/*
 * Reports Full when free is below 10 * 1024, so 10239 gives Full and 10240 gives OK.
 */
package io.live4.camera.pilot

import io.live4.camera.ICameraFullStatus

import rx.functions.Func1

object SdCardStatus : Func1<Long, ICameraFullStatus.SDCardStatus> {

    override fun call(free: Long): ICameraFullStatus.SDCardStatus {
        return if (free < 10 * 1024) ICameraFullStatus.SDCardStatus.Full else ICameraFullStatus.SDCardStatus.OK
    }
}
