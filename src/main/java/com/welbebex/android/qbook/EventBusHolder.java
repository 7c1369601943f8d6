/*
 * Application subclass that serves as the process-wide holder for the app's shared state. The Otto
 * bus, the instance set in onCreate and the BookActivity passed to prepareRecording are static.
 * The open book, the shared player, its view and the playback store are public fields that screens
 * set and read. The setting getters read resources each time they are called, with the float
 * scales decoded through TypedValue.
 */
package com.welbebex.android.qbook;

import android.app.Activity;
import android.app.Application;
import android.util.TypedValue;
import android.view.WindowManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.PageSize;

/**
 * The application: holds the event bus, the open book, the shared video player and the reader
 * settings (res/values/settings.xml).
 */
public class EventBusHolder extends Application {

    /** Takes the position full-screen playback stopped at, for the inline player to resume. */
    public interface PlaybackStore {
        void saveResumeState(int window, long position);
    }

    /**
     * ThreadEnforcer.ANY lets events be posted and subscribers registered from any thread, not
     * only the main thread.
     */
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);
    private static EventBusHolder instance;
    private static BookActivity bookActivity;

    public PageSize book;
    public PlayerView playerView;
    public SimpleExoPlayer player;
    public PlaybackStore playbackStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until the framework has run this onCreate.
        instance = this;
    }

    public static EventBusHolder getInstance() {
        return instance;
    }

    public static Bus getBus() {
        return bus;
    }

    /** The book screen a recording started from reports back to this activity. */
    public static void prepareRecording(BookActivity activity) {
        // Held statically until the next call replaces it, so a recording screen can reach the
        // book screen that started it.
        bookActivity = activity;
    }

    public static BookActivity getBookActivity() {
        return bookActivity;
    }

    /** Keeps the screen on while the activity (a video player) is shown. */
    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public String getDefaultLanguage() {
        return getString(R.string.default_language);
    }

    public boolean isRestricted() {
        return getResources().getBoolean(R.bool.restricted);
    }

    public boolean isDebugMode() {
        return getResources().getBoolean(R.bool.debug_mode);
    }

    public boolean isSimpleMenu() {
        return getResources().getBoolean(R.bool.simple_menu);
    }

    public boolean isDarkTheme() {
        return getResources().getBoolean(R.bool.dark_theme);
    }

    /**
     * The resource must be stored as a plain float (a dimen item with float format); getValue
     * resolves references first, then getFloat reads the raw data as a float.
     */
    private float getFloat(int id) {
        TypedValue value = new TypedValue();
        getResources().getValue(id, value, true);
        return value.getFloat();
    }

    public float getWidthScale() {
        return getFloat(R.dimen.width_scale);
    }

    public float getHeightScale() {
        return getFloat(R.dimen.height_scale);
    }

    public float getTopScale() {
        return getFloat(R.dimen.top_scale);
    }

    public float getLeftScale() {
        return getFloat(R.dimen.left_scale);
    }

    public String getBackgroundColor() {
        return getString(R.string.background_color);
    }
}
