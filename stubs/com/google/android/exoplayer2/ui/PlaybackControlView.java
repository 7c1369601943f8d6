// Stand-in for ExoPlayer 2.11 (not served here): only the bookkeeping the app calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.welbebex.android.qbook.TKW0001.R;

import java.util.Locale;

/**
 * The playback controls. Its children with ids exo_play and exo_pause play and pause the player,
 * exo_position shows the position (updated every second while playing); other children, such as
 * the app's full-screen button, are the app's own. The controls stay shown while the player is
 * paused or stopped and hide after the show timeout while it plays (0: never).
 */
public class PlaybackControlView extends FrameLayout implements Player.EventListener {

    private final Runnable stateAction = this::updateState;
    private final Runnable progressAction = this::updateProgress;
    private final Runnable hideAction = this::hide;
    private Player player;
    private int showTimeoutMs = 5000;
    private View playButton;
    private View pauseButton;
    private TextView positionView;

    public PlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // All three children must be in the layout here, or inflation throws, unlike ExoPlayer,
        // which leaves out any that are missing.
        playButton = findViewById(R.id.exo_play);
        pauseButton = findViewById(R.id.exo_pause);
        positionView = findViewById(R.id.exo_position);
        playButton.setOnClickListener(v -> player.setPlayWhenReady(true));
        pauseButton.setOnClickListener(v -> player.setPlayWhenReady(false));
    }

    public void setPlayer(Player player) {
        if (this.player != null) {
            this.player.removeListener(this);
        }
        this.player = player;
        if (player != null) {
            player.addListener(this);
        }
        updateState();
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
        hideAfterTimeout();
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
        updateState();
    }

    public void hide() {
        removeCallbacks(hideAction);
        setVisibility(GONE);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        post(stateAction);
    }

    private boolean isPlaying() {
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
    }

    private void updateState() {
        boolean playing = isPlaying();
        playButton.setVisibility(playing ? GONE : VISIBLE);
        pauseButton.setVisibility(playing ? VISIBLE : GONE);
        if (!playing) {
            setVisibility(VISIBLE);
        }
        hideAfterTimeout();
        updateProgress();
    }

    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (isPlaying() && isVisible() && showTimeoutMs > 0) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    private void updateProgress() {
        removeCallbacks(progressAction);
        long seconds = player == null ? 0 : player.getCurrentPosition() / 1000;
        // Always minutes and seconds, so 65 minutes shows as 65:00, unlike ExoPlayer, which adds
        // hours past an hour.
        positionView.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        if (isPlaying()) {
            postDelayed(progressAction, 1000);
        }
    }
}
