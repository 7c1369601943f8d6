// Stand-in for ExoPlayer 2.11 (not served here): only the bookkeeping the app calls.
package com.google.android.exoplayer2.source;

/** Media a player is prepared with. */
public interface MediaSource {
}
