// Stand-in for ExoPlayer 2.11 (not served here): only the bookkeeping the app calls.
package com.google.android.exoplayer2;

import android.content.Context;

/** Creates players. */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * The context is ignored here, unlike ExoPlayer, which builds the renderers with it.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}
