/*
 * Immutable pair of a media sequence number and its URL, with a readable toString for logs.
 */
package com.vg.util;

import okhttp3.HttpUrl;

public class MediaSeq {
    public final int mseq;
    public final HttpUrl value;

    public MediaSeq(int mseq, HttpUrl value) {
        this.mseq = mseq;
        this.value = value;
    }

    @Override
    public String toString() {
        return "MediaSeq [mseq=" + mseq + ", value=" + value + "]";
    }
}
