// Stand-in for ExoPlayer 2.9-2.11's ExoPlayerFactory, which later releases dropped: hands on to
// the served exoplayer 2.14's SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
