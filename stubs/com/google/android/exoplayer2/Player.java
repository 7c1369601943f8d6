// Stand-in for ExoPlayer 2.11 (not served here): only the bookkeeping the app calls.
package com.google.android.exoplayer2;

/** A media player: play/pause, seek, window index and position. */
public interface Player {

    int STATE_IDLE = 1;
    int STATE_READY = 3;

    /** Told when the play-when-ready flag or the playback state changes. */
    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(int windowIndex, long positionMs);

    /** Stops playback; the position is kept, and playing again needs a new prepare. */
    void stop();

    /** Stops playback and lets the player go; it is not used again. */
    void release();

    int getCurrentWindowIndex();

    long getCurrentPosition();
}
