/*
 * Latches the first non-null ADTS header it sees and returns it for every later frame, ignoring
 * the later frames' own headers.
 */
package com.vg.android

import com.vg.live.video.ADTSHeader
import com.vg.live.video.AVFrame
import rx.functions.Func1

class FirstAdtsHeaderFunc : Func1<AVFrame, ADTSHeader> {

    var adtsHeader: ADTSHeader? = null

    override fun call(avFrame: AVFrame): ADTSHeader? {
        if (adtsHeader != null)
            return adtsHeader
        else {
            adtsHeader = avFrame.adtsHeader
            return adtsHeader
        }
    }

}
