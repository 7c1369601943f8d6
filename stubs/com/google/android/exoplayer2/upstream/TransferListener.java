// Stand-in for ExoPlayer 2.11 (not served here): only the bookkeeping the app calls.
package com.google.android.exoplayer2.upstream;

/** Told about data transfers. */
public interface TransferListener {
}
