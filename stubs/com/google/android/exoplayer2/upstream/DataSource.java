// Stand-in for ExoPlayer 2.11 (not served here): only the bookkeeping the app calls.
package com.google.android.exoplayer2.upstream;

/** Reads media bytes. */
public interface DataSource {

    /** Creates data sources. */
    interface Factory {
    }
}
