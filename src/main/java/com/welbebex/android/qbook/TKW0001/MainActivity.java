/*
 * Stops the book's background music whenever the reader interacts, and keeps track of whether
 * background music is allowed. When the activity is created, it reads the allow flag from default
 * preferences. It then registers one local broadcast receiver for four notification actions.
 * Tapping the screen, opening a window or changing page always stops the music. A change to the
 * allow flag updates the field and stops the music only when music is turned off. The music is
 * also stopped on pause and destroy, and the receiver is unregistered on destroy.
 */
package com.welbebex.android.qbook.TKW0001;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.BookCallback;
import com.welbebex.android.qbook.activities.BookActivity;

public class MainActivity extends BookActivity implements BookCallback {

    /**
     * Null means nothing to stop; stopBackgroundMusic puts it back to null after releasing it.
     */
    private MediaPlayer backgroundPlayer = null;
    private BroadcastReceiver musicReceiver;
    private boolean backgroundMusicAllowed = true;

    /**
     * Calls stop only while playing, then always releases and clears the field, so a second call
     * in a row does nothing.
     */
    public void stopBackgroundMusic()
    {
        if(backgroundPlayer != null) {
            if (backgroundPlayer.isPlaying()) backgroundPlayer.stop();
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to true when the key has never been written.
        backgroundMusicAllowed = prefs.getBoolean("Sound.BackgroundMusic", true);
        Log.i("MainActivity", "Allow background music: " + backgroundMusicAllowed);

        // If the allow-change intent lacks its boolean extra, the flag is read as true, so music
        // is not stopped.
        musicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if("QBookNotification.action.UserTappedOnScreen".equals(action) || "QBookNotification.action.ActivityWindowWillOpen".equals(action)) {
                    stopBackgroundMusic();
                } else if("QBookNotification.action.AllowBackgroundMusicChanged".equals(action)) {
                    backgroundMusicAllowed = intent.getBooleanExtra("QBookNotification.param.IsAllowBackgroundMusicOn", true);
                    Log.i("MainActivity", "Allow background music: " + backgroundMusicAllowed);
                    if(!backgroundMusicAllowed) {
                        stopBackgroundMusic();
                    }
                } else if("QBookNotification.action.PageChanged".equals(action)) {
                    stopBackgroundMusic();
                }
            }
        };

        // The same receiver object is registered under four separate filters; the single
        // unregisterReceiver call in onDestroy removes it from all of them.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        bm.registerReceiver(musicReceiver, new IntentFilter("QBookNotification.action.UserTappedOnScreen"));
        bm.registerReceiver(musicReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        bm.registerReceiver(musicReceiver, new IntentFilter("QBookNotification.action.ActivityWindowWillOpen"));
        bm.registerReceiver(musicReceiver, new IntentFilter("QBookNotification.action.AllowBackgroundMusicChanged"));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(musicReceiver);
        stopBackgroundMusic();
    }

    @Override
    protected void onPause() {

        // Music is stopped before the base class pauses, so it does not keep playing while the
        // activity is in the background.
        stopBackgroundMusic();
        super.onPause();
    }
}
