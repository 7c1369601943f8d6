// Stand-in for ExoPlayer 2.11 (not served here): only the bookkeeping the app calls.
package com.google.android.exoplayer2.extractor;

/** The default set of container extractors. */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
