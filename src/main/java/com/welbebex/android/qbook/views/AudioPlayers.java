/*
 * Keeps two lazily created MediaPlayers in static fields so every AudioView shares them: a looping
 * FadingMediaPlayer for looping and background audio, and a plain player for effects. Creation
 * errors are printed and the getter then returns null, so callers must check. releaseAll stops and
 * releases both and clears the fields, so the next getter call builds a fresh player.
 */
package com.welbebex.android.qbook.views;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.PlaybackSettings;

/**
 * Process-wide players shared by every AudioView.
 */
public class AudioPlayers {
	// Plain player, handed out by getEffectPlayer()
	private static MediaPlayer effectPlayer;

	// Fading player, handed out by getBackgroundPlayer()
	private static MediaPlayer backgroundPlayer;

	public static MediaPlayer getBackgroundPlayer(BookActivity activity,
			PlaybackSettings playbackSettings) {

		// The activity and settings are used only when the player is first built; later calls
		// return that player whatever arguments they pass.
		if (backgroundPlayer == null) {
            try {
            	backgroundPlayer = new FadingMediaPlayer(activity, playbackSettings);
            	backgroundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            	backgroundPlayer.setLooping(true);
            	
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return backgroundPlayer;
	}

	
    public static MediaPlayer getEffectPlayer() {
        if (effectPlayer == null) {
            try {
            	effectPlayer = new MediaPlayer();
            	effectPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return effectPlayer;
    }
    
    public static void releaseAll() {
    	MediaPlayer playerToRelease = effectPlayer;
    	if( playerToRelease != null ) {
    		if( playerToRelease.isPlaying()) {
    			playerToRelease.stop();
    		}
    		playerToRelease.release();
    	}
		
    	playerToRelease = backgroundPlayer;
    	if( playerToRelease != null ) {
    		if( playerToRelease.isPlaying()) {
    			playerToRelease.stop();
    		}
    		playerToRelease.release();
    	}

    	effectPlayer = null;
    	backgroundPlayer = null;
    }
}
