package com.welbebex.android.qbook.views;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.PlaybackSettings;

/**
 * Process-wide players shared by every AudioView; the field names are the reverse of the getters
 * that hand them out.
 */
public class AudioPlayers {
	// Plain player, handed out by getEffectPlayer()
	private static MediaPlayer backgroundPlayer;

	// Fading player, handed out by getBackgroundPlayer()
	private static MediaPlayer effectPlayer;

	public static MediaPlayer getBackgroundPlayer(BookActivity bk,
			PlaybackSettings playbackSettings) {

		// Built once and reused, so later playbackSettings are ignored until releaseAll(); on
		// failure null is returned and the next call retries.
		if (effectPlayer == null) {
            try {
            	effectPlayer = new FadingMediaPlayer(bk, playbackSettings);
            	effectPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            	effectPlayer.setLooping(true);
            	
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return effectPlayer;
	}

	
    public static MediaPlayer getEffectPlayer() {
        if (backgroundPlayer == null) {
            try {
            	backgroundPlayer = new MediaPlayer();
            	backgroundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return backgroundPlayer;
    }
    
    public static void releaseAll() {
    	MediaPlayer playerToRelease = backgroundPlayer;
    	if( playerToRelease != null ) {
    		if( playerToRelease.isPlaying()) {
    			playerToRelease.stop();
    		}
    		playerToRelease.release();
    	}
		
    	playerToRelease = effectPlayer;
    	if( playerToRelease != null ) {
    		if( playerToRelease.isPlaying()) {
    			playerToRelease.stop();
    		}
    		playerToRelease.release();
    	}

    	// Cleared so the next getter call builds a fresh player rather than handing out a released
    	// one.
    	backgroundPlayer = null;
    	effectPlayer = null;
    }
}
