/*
 * Maps a nullable Boolean to true only when it is exactly true, so null and false both give false.
 */
package io.live4

import rx.functions.Func1

object LiveStreamActivityOnCameraConnectedLoggedInSub2 : Func1<Boolean?, Boolean> {
    override fun call(v: Boolean?): Boolean {
        return v == true
    }
}
