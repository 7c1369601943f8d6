// Stand-in for ExoPlayer 2.11 (not served here): only the bookkeeping the app calls.
package com.google.android.exoplayer2;

import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a player's state: the prepared source, play-when-ready, the window and the position, which
 * advances with elapsed real time while the player is ready and playing. It decodes nothing.
 */
public class SimpleExoPlayer implements Player {

    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int windowIndex;
    /** The position at {@link #baseRealtime}. */
    private long basePositionMs;
    private long baseRealtime;

    SimpleExoPlayer() {
    }

    /** Prepares the source from its start; the player is then ready. */
    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        windowIndex = 0;
        setPosition(0);
        // The player is ready at once here, unlike ExoPlayer, which buffers first and reports
        // ready later.
        setState(playWhenReady, STATE_READY);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        setPosition(getCurrentPosition());
        setState(playWhenReady, playbackState);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        setPosition(positionMs);
    }

    @Override
    public void stop() {
        setPosition(getCurrentPosition());
        setState(playWhenReady, STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    @Override
    public long getCurrentPosition() {
        if (playbackState == STATE_READY && playWhenReady) {
            // There is no duration here, so the position grows without end, unlike ExoPlayer,
            // which stops at the end of the media.
            return basePositionMs + SystemClock.elapsedRealtime() - baseRealtime;
        }
        return basePositionMs;
    }

    private void setPosition(long positionMs) {
        basePositionMs = positionMs;
        baseRealtime = SystemClock.elapsedRealtime();
    }

    private void setState(boolean playWhenReady, int playbackState) {
        boolean changed = this.playWhenReady != playWhenReady || this.playbackState != playbackState;
        this.playWhenReady = playWhenReady;
        this.playbackState = playbackState;
        if (changed) {
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }
}
