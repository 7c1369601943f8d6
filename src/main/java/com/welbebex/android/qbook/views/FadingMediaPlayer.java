/*
 * Plays audio with a volume fade. The volume is kept on a 0–100 scale and turned into a
 * logarithmic gain, and each fade is driven by a daemon Timer that changes the volume by one step
 * every millisecond. fadeIn starts playback silent and ramps up. stop fades down, resets the
 * player and, if a URI was queued with setNextUri, loads that source, starts it and fades it in.
 * isStopping reports whether a fade-out is still running. The context must be a BookActivity; it
 * is used as the data-source context, and settings decide whether the next source loops.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.PlaybackSettings;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FadingMediaPlayer extends MediaPlayer {

    /**
     * Current position on the 0–100 fade scale; adjustVolume keeps it in range, and the timer
     * tasks read it to tell when a ramp is done.
     */
    private int volume;
    /**
     * Set when a fade-out begins and cleared on the timer thread once the volume reaches 0.
     */
    private boolean stopping = false;
    /**
     * Source to play after the next fade-out; it is cleared once that source starts or fails.
     */
    private Uri pendingUri = null;
    private BookActivity activity ;
    private PlaybackSettings settings ;

    public FadingMediaPlayer(Context context , PlaybackSettings playbackSettings)
    {
        activity = (BookActivity)context ;
        settings = playbackSettings ;
    }
    private void adjustVolume(int steps) {
        try {
            volume += steps;
            if (volume < 0)
                volume = 0;
            else if (volume > 100)
                volume = 100;

            // Gain is 1 − ln(100 − v)/ln(100). v=0 gives 0, v=50 gives about 0.15, and v=99 gives
            // 1. At v=100, ln 0 is −∞, so the gain is +∞, which the clamp below brings back to 1.
            float attenuation = (float) Math.log(100 - this.volume) / (float) Math.log(100);
            float gain = 1.0f - attenuation;
            if (gain < 0.0f)
                gain = 0.0f;
            else if (gain > 1.0f)
                gain = 1.0f;

            // Any exception thrown here is dropped, so a failed volume change leaves playback
            // running at its old gain.
            setVolume(gain, gain);
        } catch (Exception e) {
        }
    }

    public boolean isStopping()
    {
        return stopping;
    }

    public void resetPlayer()
    {
        // Calls MediaPlayer's own stop, because this class's stop only starts a fade and would
        // never halt playback directly.
        super.stop();
        this.reset();
    }

    public void setNextUri(Uri uri)
    {
        pendingUri = uri;
    }

    /**
     * Starts at volume 0 and ramps up one step per millisecond to full gain.
     */
    public void fadeIn() {
        Log.d("AudioView", "begin start");
        this.volume = 0 ;
        adjustVolume(0);
        // Already-playing media is not started again, which matters when stop's timer starts the
        // next source before calling fadeIn.
        if (!this.isPlaying())
            super.start();

        // A daemon timer ticking every 1 ms makes the ramp take about 100 ticks; it cancels itself
        // once the clamp holds the volume at 100.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("AudioView", "VolumeUp");
                adjustVolume(+1);
                if (volume == 100) {
                    timer.cancel();
                    timer.purge();
                }
            }
        }, 1, 1);
    }

    @Override
    public void stop() {
        try {
            stopping = true ;
            Log.d("AudioView", "start stop");
            // The fade-out always starts from full gain and takes 100 steps, whatever the volume
            // was before.
            volume = 100;
            adjustVolume(0);
            final Timer timer = new Timer(true);

            final FadingMediaPlayer player = this ;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    adjustVolume(-1);
                    if (volume == 0) {
                        Log.d("AudioView", "end stop");
                        stopping = false ;
                        // Runs on the timer thread once the volume hits 0, so the next source is
                        // loaded off the thread that called stop.
                        player.resetPlayer();
                        if(pendingUri != null)
                        {
                            try {

                                Log.i("AudioView", "Playing next media");
                                player.setDataSource(activity, pendingUri);
                                player.setLooping(settings.isLoopingAudio());
                                player.prepare();
                                player.seekTo(0);
                                player.start();
                                fadeIn();
                                // Clearing the URI only on success lets the finally block tell a
                                // failed load apart and reset the player.
                                pendingUri = null ;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // A source that could not be played is dropped, and the player is
                                // reset for the next one.
                                if (pendingUri != null) {
                                    pendingUri = null;
                                    player.reset();
                                }
                            }
                        }
                        // The timer is cancelled whether or not a next source was played, so this
                        // fade-out ends here.
                        timer.cancel();
                        timer.purge();
                    }
                }
            }, 1, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
