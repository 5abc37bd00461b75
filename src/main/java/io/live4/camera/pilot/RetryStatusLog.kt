/*
 * Logs each retry scheduled by RetryWhen at error level, with its delay in milliseconds and cause.
 */
package io.live4.camera.pilot

import com.github.davidmoten.rx.RetryWhen

import rx.functions.Action1

object RetryStatusLog : Action1<RetryWhen.ErrorAndDuration> {

    override fun call(d: RetryWhen.ErrorAndDuration) {
        PilotCamera.log.error("retry in {} msec because {}", d.durationMs(), d.throwable().toString())
    }
}
