// Stand-in for ExoPlayer 2.11 (not served here): only the bookkeeping the app calls.
package com.google.android.exoplayer2.extractor;

/** Supplies the extractors a media source reads its container with. */
public interface ExtractorsFactory {
}
