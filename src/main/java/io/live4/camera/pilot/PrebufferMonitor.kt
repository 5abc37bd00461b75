/*
 * Logs the shared buffered byte count in kilobytes, by integer division, against a fixed 2048.
 */
package io.live4.camera.pilot

import java.util.concurrent.atomic.AtomicLong

import rx.functions.Action1

class PrebufferMonitor(private val buffered: AtomicLong) : Action1<Long> {

    override fun call(i: Long) {
        PilotCamera.log.debug("prebuffered {}/{} kB", buffered.get() / 1024, 2048)
    }
}
