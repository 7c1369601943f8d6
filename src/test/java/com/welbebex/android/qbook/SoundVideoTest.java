/*
 * Checks the book's sound and video elements under Robolectric. Sound tests read the effect and
 * background MediaPlayers from AudioPlayers and compare each data source with a content URI built
 * from the package name, the book's database path and an asset id. One sound test also compares
 * the bytes served through the content resolver with those stored in the database. Video tests
 * find ExoPlayer PlayerViews on a page, play them for simulated time and press the full-screen
 * button, then check that the intent for FullScreenVideoActivity carries the file name and resume
 * position. One test adds a second video element directly to the book's SQLite database before
 * opening its page.
 */
package com.welbebex.android.qbook;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.model.ImageAsset;
import com.welbebex.android.qbook.model.PlaybackSettings;
import com.welbebex.android.qbook.views.AudioPlayers;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.welbebex.android.qbook.TestHost.element;
import static com.welbebex.android.qbook.TestHost.go;
import static com.welbebex.android.qbook.TestHost.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sounds (effects, 502 buttons, page music and the BG button) and videos (inline, full screen, play link). */
@RunWith(RobolectricTestRunner.class)
public class SoundVideoTest {

    /**
     * The same URI form as the played data sources, so DataSource equality can be used to compare
     * them.
     */
    private static Uri uri(BookActivity a, ImageAsset asset) {
        return Uri.parse("content://" + a.getPackageName() + a.getBook().getDatabasePath() + "?id=" + asset.getId());
    }

    /**
     * ps null means the player must not be playing; otherwise it must be playing and its source
     * must be ps's asset at the given index.
     */
    private static void assertPlays(BookActivity a, MediaPlayer player, PlaybackSettings ps, int asset) {
        assertEquals(ps != null, player.isPlaying());
        if (ps != null) {
            assertEquals(DataSource.toDataSource(a, uri(a, ps.getAssets().get(asset))), shadowOf(player).getDataSource());
        }
    }

    /**
     * Collects PlayerViews depth-first in child order, without looking inside a PlayerView once
     * one is found.
     */
    private static void players(View v, List<PlayerView> found) {
        if (v instanceof PlayerView) {
            found.add((PlayerView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) players(((ViewGroup) v).getChildAt(i), found);
        }
    }

    @Test
    public void tappedSoundAndButtonPlayTheirAssetsThroughTheProvider() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        PageFragment page = go(a, 2);
        MediaPlayer effects = AudioPlayers.getEffectPlayer();
        // As a device does: a used player refuses a new source until it is reset.
        shadowOf(effects).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        PlaybackSettings splash = element(page, "splash_sound");
        tap(splash.getView());
        assertPlays(a, effects, splash, 0);
        ImageAsset sound = splash.getAssets().get(0);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getBook().getDatabasePath(), null, 0);
        // The bytes served for the asset URI must equal the content stored in the database for
        // that asset id.
        assertArrayEquals(ImageAsset.readContent(db, sound.getId()), a.getContentResolver().openInputStream(uri(a, sound)).readAllBytes());
        db.close();

        PlaybackSettings lily = element(page, "lily_button"); // normal and selected images, then its sound
        tap(lily.getView());
        // Index 2 follows the button's normal and selected images.
        assertPlays(a, effects, lily, 2);
    }

    @Test
    public void pageMusicPlaysOnItsPageAndFollowsTheMusicButton() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        PageFragment cover = go(a, 1);
        MediaPlayer music = AudioPlayers.getBackgroundPlayer(a, null);
        assertPlays(a, music, element(cover, "cover_music"), 0);
        PlaybackSettings pond = element(go(a, 2), "pond_sound");
        assertPlays(a, music, pond, 0);
        go(a, 3);
        // Page 3 has no music, so the background player must be stopped.
        assertPlays(a, music, null, 0);

        a.menuButton.performClick();
        TestHost.idle();
        View bg = a.getMenuState().getDrawerLayout().findViewWithTag("BG:ON");
        bg.performClick();
        TestHost.idle();
        // The first click turns background music off and stores false under Sound.BackgroundMusic.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("Sound.BackgroundMusic", true));
        go(a, 2);
        // With the preference off, page 2's pond sound does not start.
        assertPlays(a, music, null, 0);

        bg.performClick();
        TestHost.idle();
        // The second click restores the BG:ON tag, and the pond sound plays again on the current
        // page.
        assertEquals("BG:ON", bg.getTag());
        assertPlays(a, music, pond, 0);
    }

    @Test
    public void fullScreenVideoStartsAtTheInlinePositionAndHandsItBack() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        go(a, 2);
        View page = go(a, 3).getView();
        // The inline player is taken from the PlayerView that holds the page's controller.
        Player inline = ((PlayerView) page.findViewById(R.id.exo_controller).getParent()).getPlayer();
        page.findViewById(R.id.exo_play).performClick();
        // Two simulated seconds of play put the inline position at 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        page.findViewById(R.id.exo_fullscreen_button).performClick();
        // Going full screen pauses the inline player.
        assertFalse(inline.getPlayWhenReady());
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("sample.mp4", intent.getStringExtra("VideoFile"));
        assertEquals(2000, intent.getLongExtra("mResumePosition", -1));

        ActivityController<FullScreenVideoActivity> full = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup();
        Player player = ((PlayerView) full.get().findViewById(R.id.exoplayer)).getPlayer();
        // Full screen starts playing from at least the 2000 ms handed over.
        assertTrue(player.getPlayWhenReady() && player.getCurrentPosition() >= 2000);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        full.get().findViewById(R.id.exo_fullscreen_button).performClick();
        assertTrue(full.get().isFinishing());
        long stoppedAt = player.getCurrentPosition();
        full.pause().stop().destroy();
        // After one more second it is at 3000 ms or later, and the inline player has taken that
        // same position.
        assertTrue(stoppedAt >= 3000 && stoppedAt == inline.getCurrentPosition());
    }

    @Test
    public void twoVideosOnAPageEachGetAPlayerAndOpenFullScreenAtTheirOwnPosition() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getBook().getDatabasePath(), null, 0);
        db.execSQL("INSERT INTO elements (id, page_id, sort_order, type, name, x, y, width, height)"
                + " VALUES (399, 3, 9, 200, 'second_video', 560, 440, 400, 300)");
        // Element 399 on page 3 gets the same asset links as element 303, so the page shows two
        // copies of the video.
        db.execSQL("INSERT INTO element_assets (element_id, asset_id) SELECT 399, asset_id FROM element_assets WHERE element_id = 303");
        db.close();
        go(a, 2);
        List<PlayerView> views = new ArrayList<>();
        players(go(a, 3).getView(), views);
        assertEquals(2, views.size());
        // Each view plays for this long, starting at 1000 ms and growing by 1000 ms, so the first
        // reports 1000 and the second 2000.
        long played = 1000;
        for (PlayerView view : views) {
            assertEquals(Player.STATE_READY, view.getPlayer().getPlaybackState());
            view.findViewById(R.id.exo_play).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(played, TimeUnit.MILLISECONDS);
            view.findViewById(R.id.exo_fullscreen_button).performClick();
            // Each resume position equals only its own view's play time, so the positions are not
            // shared between players.
            assertEquals(played, shadowOf(a).getNextStartedActivity().getLongExtra("mResumePosition", -1));
            played += 1000;
        }
    }

    @Test
    public void playLinkPlaysItsVideoFullScreen() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        tap(element(go(a, 2), "video_link").getView());
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("sample.mp4", intent.getStringExtra("VideoFile"));
        // Throws if sample.mp4 is not among the app's assets.
        a.getAssets().open("sample.mp4").close();

        ActivityController<FullScreenVideoActivity> full = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup();
        Player player = ((PlayerView) full.get().findViewById(R.id.exoplayer)).getPlayer();
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.STATE_READY, player.getPlaybackState());

        // Away for a moment and back, it plays on; turned, it keeps its place.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // A pause and resume must leave the player ready and still set to play.
        full.pause().resume();
        assertTrue(player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY);
        assertTrue(player.getCurrentPosition() >= 2000);
        // recreate rebuilds the activity, and the new player must resume at 2000 ms or later.
        full.recreate();
        assertTrue(((PlayerView) full.get().findViewById(R.id.exoplayer)).getPlayer().getCurrentPosition() >= 2000);
    }

    @Test
    public void fullScreenWithoutAVideoSaysSoAndCloses() {
        // Built with no intent, so no video is named; create alone shows the toast and finishes
        // the activity.
        FullScreenVideoActivity full = Robolectric.buildActivity(FullScreenVideoActivity.class).create().get();
        assertEquals("Can't play the video", ShadowToast.getTextOfLatestToast());
        assertTrue(full.isFinishing());
    }
}
