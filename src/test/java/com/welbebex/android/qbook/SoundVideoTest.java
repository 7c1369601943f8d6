package com.welbebex.android.qbook;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.model.ImageAsset;
import com.welbebex.android.qbook.model.PlaybackSettings;
import com.welbebex.android.qbook.views.AudioPlayers;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sounds (effects, 502 buttons, page music and the BG button) and videos (inline, full screen, play link). */
@RunWith(RobolectricTestRunner.class)
public class SoundVideoTest {

    // Activities of earlier tests are never destroyed: their views would still hear this test's broadcasts.
    @Before
    public void forgetEarlierReceivers() throws Exception {
        Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static PageFragment go(BookActivity a, int pageNumber) throws Exception {
        a.viewPager.setCurrentItem(pageNumber - 1);
        for (int i = 0; i < 200; i++) {
            TestHost.idle();
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f instanceof PageFragment && f.isResumed() && ((PageFragment) f).isPageReady()
                        && ((PageFragment) f).getPage().getNumber() == pageNumber) {
                    Thread.sleep(600); // music fades out on a timer thread
                    TestHost.idle();
                    return (PageFragment) f;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("page " + pageNumber + " did not load");
    }

    private static PlaybackSettings element(PageFragment page, String name) {
        for (PlaybackSettings ps : page.getPage().getElements()) {
            if (ps.getName().equals(name)) return ps;
        }
        throw new AssertionError(name);
    }

    /** A finger's tap on the element's centre, as the page's layer receives it. */
    private static void tap(View v) {
        float x = v.getX() + v.getWidth() / 2f, y = v.getY() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View layer = (View) v.getParent();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.idle();
    }

    private static DataSource source(BookActivity a, ImageAsset asset) {
        return DataSource.toDataSource(a, uri(a, asset));
    }

    private static Uri uri(BookActivity a, ImageAsset asset) {
        return Uri.parse("content://" + a.getPackageName() + a.getBook().getDatabasePath() + "?id=" + asset.getId());
    }

    private static void assertMusic(BookActivity a, PlaybackSettings music) {
        MediaPlayer player = AudioPlayers.getBackgroundPlayer(a, null);
        assertEquals(music != null, player.isPlaying());
        if (music != null) assertEquals(source(a, music.getAssets().get(0)), shadowOf(player).getDataSource());
    }

    @Test
    public void tappedSoundAndButtonPlayTheirAssetsThroughTheProvider() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        PageFragment page = go(a, 2);
        MediaPlayer effects = AudioPlayers.getEffectPlayer();
        // As a device does: a used player refuses a new source until it is reset.
        shadowOf(effects).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        ImageAsset splash = element(page, "splash_sound").getAssets().get(0);
        tap(element(page, "splash_sound").getView());
        assertTrue(effects.isPlaying());
        assertEquals(source(a, splash), shadowOf(effects).getDataSource());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getBook().getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        assertArrayEquals(ImageAsset.readContent(db, splash.getId()),
                a.getContentResolver().openInputStream(uri(a, splash)).readAllBytes());
        db.close();

        tap(element(page, "lily_button").getView());
        assertEquals(source(a, element(page, "lily_button").getAssets().get(2)), shadowOf(effects).getDataSource());
        assertTrue(effects.isPlaying());
    }

    @Test
    public void pageMusicPlaysOnItsPageAndFollowsTheMusicButton() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        assertMusic(a, element(go(a, 1), "cover_music"));
        PlaybackSettings pond = element(go(a, 2), "pond_sound");
        assertMusic(a, pond);
        go(a, 3);
        assertMusic(a, null);

        a.menuButton.performClick();
        TestHost.idle();
        View bg = a.getMenuState().getDrawerLayout().findViewWithTag("BG:ON");
        bg.performClick();
        TestHost.idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("Sound.BackgroundMusic", true));
        go(a, 2);
        assertMusic(a, null);

        bg.performClick();
        TestHost.idle();
        assertEquals("BG:ON", bg.getTag());
        assertMusic(a, pond);
    }

    @Test
    public void fullScreenVideoStartsAtTheInlinePositionAndHandsItBack() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        go(a, 2);
        View page = go(a, 3).getView();
        PlayerView inlineView = (PlayerView) page.findViewById(R.id.exo_controller).getParent();
        Player inline = inlineView.getPlayer();
        page.findViewById(R.id.exo_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        page.findViewById(R.id.exo_fullscreen_button).performClick();
        assertFalse(inline.getPlayWhenReady());
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("sample.mp4", intent.getStringExtra("VideoFile"));
        assertEquals(2000, intent.getLongExtra("mResumePosition", -1));

        ActivityController<FullScreenVideoActivity> full = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup();
        Player player = ((PlayerView) full.get().findViewById(R.id.exoplayer)).getPlayer();
        assertTrue(player.getPlayWhenReady() && player.getCurrentPosition() >= 2000);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        full.get().findViewById(R.id.exo_fullscreen_button).performClick();
        assertTrue(full.get().isFinishing());
        long stoppedAt = player.getCurrentPosition();
        full.pause().stop().destroy();
        assertTrue(stoppedAt >= 3000);
        assertEquals(stoppedAt, inline.getCurrentPosition());
    }

    @Test
    public void playLinkPlaysItsVideoFullScreen() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        tap(element(go(a, 2), "video_link").getView());
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sample.mp4", intent.getStringExtra("VideoFile"));
        a.getAssets().open("sample.mp4").close();

        FullScreenVideoActivity full = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup().get();
        Player player = ((PlayerView) full.findViewById(R.id.exoplayer)).getPlayer();
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.STATE_READY, player.getPlaybackState());
    }

    @Test
    public void fullScreenWithoutAVideoSaysSoAndCloses() {
        FullScreenVideoActivity full = Robolectric.buildActivity(FullScreenVideoActivity.class).create().get();
        assertEquals("Can't play the video", ShadowToast.getTextOfLatestToast());
        assertTrue(full.isFinishing());
    }
}
