/*
 * Predicate that keeps only video frames; a null frame throws NullPointerException.
 */
package com.vg.android

import com.vg.live.video.AVFrame
import rx.functions.Func1

internal object VideoFrameFilter : Func1<AVFrame, Boolean> {

    override fun call(t: AVFrame?): Boolean {
        return t!!.isVideo
    }
}
