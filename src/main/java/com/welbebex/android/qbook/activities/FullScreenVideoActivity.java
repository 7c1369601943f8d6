/*
 * Plays one bundled video asset full screen in an ExoPlayer view. The file name comes from the
 * "VideoFile" intent extra and is turned into a lowercased asset URI. The start window and
 * position come from saved state when the activity is recreated, and from the intent otherwise.
 * onPause records the position and stops the player, and onResume re-prepares the idle player and
 * seeks back. onStop hands the position to the application's playbackStore when one exists, and
 * onDestroy releases the player. The button in the controls stops playback and closes the screen.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Locale;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.EventBusHolder;

public class FullScreenVideoActivity extends Activity {

    private PlayerView playerView;
    private FrameLayout fullscreenButton;
    private String videoFile;
    /**
     * Position in milliseconds within resumeWindow; both are refreshed from the live player on
     * pause, save and stop.
     */
    private long resumePosition;
    /**
     * A value of -1 makes startPlayback skip seeking.
     */
    private int resumeWindow;
    private boolean fullscreen = false;
    private ProgressiveMediaSource mediaSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreenvideo);
        EventBusHolder.keepScreenOn(this);

        // Values restored here are kept; the intent's start position applies to a first start only.
        if(savedInstanceState != null) {
            resumeWindow = savedInstanceState.getInt("mResumeWindow");
            resumePosition = savedInstanceState.getLong("mResumePosition");
            fullscreen = savedInstanceState.getBoolean("playerFullscreen");
            videoFile = savedInstanceState.getString("VideoFile");
        }

        // An intent file name wins over a restored one, but the intent's window and position are
        // read only when there is no saved state.
        if (getIntent().getStringExtra("VideoFile") != null) {
            videoFile = getIntent().getStringExtra("VideoFile");
            if (savedInstanceState == null) {
                resumeWindow = getIntent().getIntExtra("mResumeWindow", 0);
                resumePosition = getIntent().getLongExtra("mResumePosition", 0);
            }
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                    this,
                    Util.getUserAgent(this, "QBook"));
            String url = "asset:///" + videoFile.toLowerCase(Locale.ROOT);
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(url));
            playerView = findViewById(R.id.exoplayer);
            // The source is prepared before the player is attached, and startPlayback then seeks
            // and starts playing.
            SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(this);
            player.prepare(mediaSource);
            playerView.setPlayer(player);
            startPlayback(false);
        }
        // Reached with no file name from either the intent or saved state: a toast is shown and
        // the activity finishes, and the return skips wiring the button.
        if (videoFile == null) {
            Toast.makeText(this, "Can't play the video", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        PlaybackControlView exoController = playerView.findViewById(R.id.exo_controller);
        fullscreenButton = exoController.findViewById(R.id.exo_fullscreen_button);
        // This button closes the screen rather than toggling full screen: it stops the player and
        // finishes.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerView.getPlayer().stop();
                finish();
            }
        });
    }

    /**
     * Seeks to the stored window and position unless the window is -1, then always asks the player
     * to play once ready. On a first start without extras, both default to 0, so playback begins
     * at the start.
     */
    private void startPlayback(boolean canPlay){
        // -1 means no resume window was stored
        boolean haveResumePosition = resumeWindow != -1;
        if (haveResumePosition) {
            playerView.getPlayer().seekTo(resumeWindow, resumePosition);
        }
        playerView.getPlayer().setPlayWhenReady(true);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // This guard covers the case where the player was never attached because onCreate finished
        // early.
        if(playerView != null && playerView.getPlayer() != null) {
            resumeWindow = playerView.getPlayer().getCurrentWindowIndex();
            // A negative position reported by the player is clamped to 0.
            resumePosition = Math.max(0, playerView.getPlayer().getCurrentPosition());
            // Stopping leaves the player in STATE_IDLE, which onResume detects in order to
            // re-prepare the source.
            playerView.getPlayer().stop();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A player stopped in onPause needs its source again before it can play.
        if (playerView.getPlayer().getPlaybackState() == Player.STATE_IDLE) {
            ((SimpleExoPlayer) playerView.getPlayer()).prepare(mediaSource);
        }
        startPlayback(false);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The fields are refreshed from the player before writing, and the four keys match the
        // ones onCreate reads back.
        resumeWindow = playerView.getPlayer().getCurrentWindowIndex();
        resumePosition = Math.max(0, playerView.getPlayer().getCurrentPosition());
        outState.putInt("mResumeWindow", resumeWindow);
        outState.putLong("mResumePosition", resumePosition);
        outState.putBoolean("playerFullscreen", fullscreen);
        outState.putString("VideoFile", videoFile);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onStop() {
        resumeWindow = playerView.getPlayer().getCurrentWindowIndex();
        resumePosition = Math.max(0, playerView.getPlayer().getCurrentPosition());
        // The position is handed to the application's playbackStore only when that store is
        // present; otherwise it is just kept in the fields.
        if (((EventBusHolder)this.getApplication()).playbackStore != null)  ((EventBusHolder)this.getApplication()).playbackStore.saveResumeState(resumeWindow, resumePosition);

        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerView != null && playerView.getPlayer() != null) {
            // The player is released only if one was attached.
            playerView.getPlayer().release();
        }
    }
}
