/*
 * Emits true when the free space is at least 10 shl 20 (10,485,760); otherwise errors with a
 * storage-full camera exception.
 */
package io.live4.camera.pilot

import io.live4.camera.pilot.api.PilotCameraException
import io.live4.camera.pilot.api.PilotResponseStatus

import rx.Observable
import rx.functions.Func1

object PilotCameraIsEnoughFreeSpaceFunc : Func1<Long, Observable<Boolean>> {
  override fun call(freeSpace: Long): Observable<Boolean> {
    // 10 MiB
    val minimum = 10 shl 20
    // The comparison is strict, so exactly 10,485,760 passes.
    if (freeSpace < minimum)
      return Observable.error(PilotCameraException(PilotResponseStatus.STORAGE_FULL.status))
    return Observable.just(true)
  }
}
