/*
 * Builds a string key from the status's FpsRes text, a dash, then its mode, so two statuses give
 * equal keys only when both parts print the same.
 */
package io.live4

import io.live4.camera.FpsRes
import io.live4.camera.gopro.GoproStatus
import rx.functions.Func1

object LiveStreamActivityUnsupportedResolutionNotificationFpsres1 : Func1<GoproStatus, String> {
    override fun call(s: GoproStatus): String {
        return FpsRes.fpsResFromStatus(s).toString() + "-" + s.mode
    }
}
