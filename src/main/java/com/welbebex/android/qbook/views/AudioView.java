/*
 * Plays one page element's sound through the players shared by AudioPlayers. The constructor picks
 * the first asset whose type contains "audio" and registers one receiver for five notification
 * actions. Looping and background sounds start when their page becomes current or the
 * background-music preference is switched on, and stop when it is switched off; other sounds play
 * as effects on click. play builds a content URI from the package name, the book's database path
 * and the asset id, and routes it to the fading background player or to the effect player.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.ImageAsset;
import com.welbebex.android.qbook.model.PlaybackSettings;

public class AudioView extends View implements View.OnClickListener {

	private PlaybackSettings asset = null;
	/**
	 * Stays null when no asset matches or the scan throws; play and onClick read its id.
	 */
	private ImageAsset audioElement = null;
	private String audioPath = null;
	private MediaPlayer player = null; 
	private BookActivity activity;
	private final String packageName;
	private final BroadcastReceiver pageReceiver;


	public AudioView( Context context, final PlaybackSettings asset ) {
		super(context);

		if (context instanceof BookActivity)
			this.activity = (BookActivity) context;


		this.packageName  = context.getPackageName();
		this.audioPath = asset.getPage().getBook().getDatabasePath();
		this.asset = asset;

		this.setBackgroundColor(Color.TRANSPARENT);

		try {
			for (ImageAsset a : asset.getAssets()) {
				if (a.getType().contains("audio")) {
					audioElement = a;
					break;
				}
			}
		}
		catch ( Exception e ) {
			Log.d("Error", "test");
		}

		final BookActivity bookActivity = activity;
		
		this.pageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (asset != null) {
					// The "Sound.BackgroundMusic" preference, true when unset, is read again on
					// each broadcast, so a change takes effect at the next one.
					final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(bookActivity);
					boolean allowSoundChange = p.getBoolean( "Sound.BackgroundMusic", true );
					// A looping sound ignores every broadcast while another page is current,
					// preference changes included.
					if (asset.isLoopingAudio()) {
						if(bookActivity.getCurrentPageNumber() != asset.getPage().getNumber()) {
							return;
						}
					 Log.d("AudioView", "Trying to play audioLoop: AudioPage:" + asset.getPage());
					}


					// Only PageChanged and AllowBackgroundMusicChanged lead to action; the other
					// registered actions pass through without effect.
					if ("QBookNotification.action.PageChanged".equals(action) && (asset.isLoopingAudio() || asset.isBackgroundAudio())) {		
						if(allowSoundChange && bookActivity.getCurrentPageNumber() == asset.getPage().getNumber()) {		
							play();
						}
					} 
					if ("QBookNotification.action.AllowBackgroundMusicChanged".equals(action)) {
						Log.d("Robin", "allow Background Music : "+allowSoundChange);
						// A background sound that does not loop skips the page check above, so
						// switching the preference on starts it whatever page is shown.
						if (asset.isLoopingAudio() || asset.isBackgroundAudio()) {

							if(allowSoundChange) {
								Log.d("Robin", "Getting here to start audio : "+asset.getPage().getNumber()+"   "+bookActivity.getCurrentPageNumber());
							   play();
							} else {
								stop();
							}
						}
					}
				}
			}
		};
		
		LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(context);
		localBroadcast.registerReceiver(this.pageReceiver, new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));
		localBroadcast.registerReceiver(this.pageReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
		localBroadcast.registerReceiver(this.pageReceiver, new IntentFilter("QBookNotification.action.UserTappedOnScreen"));
		localBroadcast.registerReceiver(this.pageReceiver, new IntentFilter("QBookNotification.action.ActivityWindowWillOpen"));
		localBroadcast.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.AllowBackgroundMusicChanged"));

	}

	public void play() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean allowSoundChange = p.getBoolean( "Sound.BackgroundMusic", true );
		// The preference gates only looping and background sounds; effects always play.
		if (this.asset.isLoopingAudio() || this.asset.isBackgroundAudio()) {			
			if (!allowSoundChange) return ;
		}
		
		

		// Effects stop and reset the shared effect player and announce themselves before starting.
		if( !this.asset.isLoopingAudio() && !this.asset.isBackgroundAudio()) {
			//If there is another sound already playing , stop that before trying to play this new sound
			this.player = AudioPlayers.getEffectPlayer();
			// stop halts and resets the shared effect player, which also ends another view's
			// effect, then clears this.player, which is assigned again below.
			stop();

			//publish a broadcast event
			Log.i("AudioView", "send event AUDIO_VIEW_WILL_START_PLAYING");
			Intent intent = new Intent("QBookNotification.action.AudioViewWillStartPlayinf");
			LocalBroadcastManager.getInstance( this.getContext() ).sendBroadcast( intent );
		}

		if( this.asset == null ) {
			return;
		}
		
		
		int mode = 0; //Use Effect Player
		if (this.asset.isLoopingAudio() || this.asset.isBackgroundAudio()) {
			this.player = AudioPlayers.getBackgroundPlayer(activity, this.asset);
			mode = 1; //Use Fading Media player
		} else {
			this.player = AudioPlayers.getEffectPlayer();
			
		}

		Uri uri = Uri.parse("content://" + this.packageName + this.audioPath + "?id=" + this.audioElement.getId());

		if( this.player != null ) {

			try {
				if (mode == 0) {
					// setDataSource needs an idle player, which is why stop resets the effect
					// player first.
					this.player.setDataSource(this.getContext(), uri);
					this.player.setLooping(this.asset.isLoopingAudio());
					this.player.prepare();
					this.player.setVolume(100f, 100f);
					this.player.seekTo(0);
					this.player.start();
				} else {
					FadingMediaPlayer fp = (FadingMediaPlayer) this.player;
					
					
					// While the fading player is winding down, the new URI is queued with
					// setNextUri instead of replacing the source.
					if (fp.isStopping()) {
						Log.i("AudioView", "Audio Is Stopping");
						fp.setNextUri(uri);
					}
			
					else {
						Log.i("AudioView", "Audio Is Not Stopping, playing directly");
					fp.setDataSource(this.getContext(), uri);
					fp.setLooping(this.asset.isLoopingAudio());
					
					this.player.setVolume(100f, 100f);
					fp.prepare();
					fp.seekTo(0);
					fp.start();
					}
				}
			}
			catch (Exception e) {
				// Any failure falls back to restarting whatever source the player already holds,
				// and a second failure is ignored.
				try {
					this.player.seekTo(0);
					this.player.start();
				}
				catch (Exception e1) {
					
				}

				e.printStackTrace();
			}
		}
	}

	public void stop()
	{
		Log.i("AudioView", "stopAudioPlayback()");
		if(this.player != null) {
			if(this.player.isPlaying()) {
				this.player.stop();
			}

			// The fading player is stopped but not reset here, so its state carries over to the
			// next play.
			if (!(this.player instanceof FadingMediaPlayer)) {
				this.player.setOnPreparedListener(null);
				this.player.reset();
			}
		}
		// Clearing the field means a second stop from this view does nothing until play assigns a
		// player again.
		this.player = null;
	}

	@Override
	public void onClick(View clickedView) {
		Log.i("try to play ", "content://" + AudioView.class.getPackage().getName() + this.audioPath + "?id=" + this.audioElement.getId());
		player = AudioPlayers.getEffectPlayer();
		this.play();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance( this.getContext() ).unregisterReceiver( this.pageReceiver );
		// Detaching stops the shared player but does not release it; AudioPlayers.releaseAll does
		// that.
		if (this.player != null && this.player.isPlaying()) {
			this.player.stop();
		}
		this.player = null;
	}
}
