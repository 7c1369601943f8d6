package com.welbebex.android.qbook;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.model.PlaybackSettings;
import com.welbebex.android.qbook.views.AudioPlayers;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrySoundD2 {

    static PageFragment shown(BookActivity a) throws Exception {
        for (int i = 0; i < 200; i++) {
            TestHost.idle();
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f instanceof PageFragment && f.isResumed() && ((PageFragment) f).isPageReady()
                        && ((PageFragment) f).getPage().getNumber() == a.getCurrentPageNumber()) {
                    TestHost.idle();
                    return (PageFragment) f;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no page");
    }

    static View view(PageFragment p, String name) {
        for (PlaybackSettings ps : p.getPage().getElements()) if (ps.getName().equals(name)) return ps.getView();
        return null;
    }

    static void tap(View v) {
        View parent = (View) v.getParent();
        float x = v.getX() + v.getWidth() / 2f, y = v.getY() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.idle();
    }

    @org.junit.Before
    public void clean() throws Exception {
        java.lang.reflect.Field f = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        AudioPlayers.releaseAll();
    }

    static String ds(Object d) {
        try {
            java.lang.reflect.Field f = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String s = String.valueOf(f.get(d));
            return s.substring(s.indexOf("?"));
        } catch (Exception e) { return String.valueOf(e); }
    }

    static void emulate(MediaPlayer mp) {
        shadowOf(mp).setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    }

    static String src(MediaPlayer mp) {
        return mp == null ? "null" : (ds(shadowOf(mp).getDataSource()) + " state=" + shadowOf(mp).getState() + " playing=" + mp.isPlaying());
    }

    static String music(BookActivity a) throws Exception {
        Thread.sleep(600);
        TestHost.idle();
        return "page " + a.getCurrentPageNumber() + " music: " + src(AudioPlayers.getBackgroundPlayer(a, null))
                + " pref=" + PreferenceManager.getDefaultSharedPreferences(a).getBoolean("Sound.BackgroundMusic", true);
    }

    static View find(View v, String tagPrefix) {
        if (v.getTag() instanceof String && ((String) v.getTag()).startsWith(tagPrefix)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), tagPrefix);
            if (r != null) return r;
        }
        return null;
    }

    static void go(BookActivity a, int index) throws Exception {
        a.viewPager.setCurrentItem(index);
        shown(a);
    }

    @Test
    public void music() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        shown(a);
        emulate(AudioPlayers.getBackgroundPlayer(a, null));
        System.out.println("D2 " + music(a));
        go(a, 1);
        System.out.println("D2 " + music(a));
        go(a, 2);
        System.out.println("D2 " + music(a));
        a.menuButton.performClick();
        TestHost.idle();
        View bg = find(a.getWindow().getDecorView(), "BG");
        System.out.println("D2 bg button " + (bg == null ? null : bg.getTag()));
        bg.performClick();
        TestHost.idle();
        System.out.println("D2 off: " + music(a) + " tag " + bg.getTag());
        go(a, 1);
        System.out.println("D2 off, back on 2: " + music(a));
        bg.performClick();
        TestHost.idle();
        System.out.println("D2 on again: " + music(a) + " tag " + bg.getTag());
        go(a, 0);
        System.out.println("D2 " + music(a));
    }

    @Test
    public void effects() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        go(a, 1);
        PageFragment p = shown(a);
        emulate(AudioPlayers.getEffectPlayer());
        View splash = view(p, "splash_sound");
        System.out.println("D2 splash view " + splash + " " + splash.getX() + "," + splash.getY() + " " + splash.getWidth() + "x" + splash.getHeight());
        tap(splash);
        System.out.println("D2 after splash tap effect: " + src(AudioPlayers.getEffectPlayer()));
        View lily = view(p, "lily_button");
        tap(lily);
        TestHost.idle();
        System.out.println("D2 after lily click effect: " + src(AudioPlayers.getEffectPlayer()));
        tap(splash);
        System.out.println("D2 after splash tap2 effect: " + src(AudioPlayers.getEffectPlayer()));
        System.out.println("D2 music still: " + music(a));
        String uri = "content://" + a.getPackageName() + a.getBook().getDatabasePath() + "?id=52";
        System.out.println("D2 is splash uri " + shadowOf(AudioPlayers.getEffectPlayer()).getDataSource().equals(org.robolectric.shadows.util.DataSource.toDataSource(a, android.net.Uri.parse(uri))));
        byte[] b = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(android.net.Uri.parse(uri)).readAllBytes();
        System.out.println("D2 bytes " + b.length);
    }

    @Test
    public void video() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        go(a, 1);
        go(a, 2);
        PageFragment p = shown(a);
        Thread.sleep(300);
        TestHost.idle();
        View fs = p.getView().findViewById(R.id.exo_fullscreen_button);
        View v = fs;
        while (!(v instanceof PlayerView)) v = (View) v.getParent();
        Player inline = ((PlayerView) v).getPlayer();
        System.out.println("D2 inline state " + inline.getPlaybackState() + " pwr " + inline.getPlayWhenReady() + " pos " + inline.getCurrentPosition());
        p.getView().findViewById(R.id.exo_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("D2 inline after play+2s pos " + inline.getCurrentPosition());
        fs.performClick();
        TestHost.idle();
        Intent i = shadowOf(a).getNextStartedActivity();
        System.out.println("D2 intent " + i + " " + i.getExtras());
        System.out.println("D2 inline after fs pwr " + inline.getPlayWhenReady() + " pos " + inline.getCurrentPosition());
        ActivityController<FullScreenVideoActivity> c = Robolectric.buildActivity(FullScreenVideoActivity.class, i).setup();
        PlayerView pv = c.get().findViewById(R.id.exoplayer);
        System.out.println("D2 fs player pos " + pv.getPlayer().getCurrentPosition() + " pwr " + pv.getPlayer().getPlayWhenReady() + " state " + pv.getPlayer().getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("D2 fs after 1.5s pos " + pv.getPlayer().getCurrentPosition());
        c.get().findViewById(R.id.exo_fullscreen_button).performClick();
        System.out.println("D2 fs finishing " + c.get().isFinishing() + " state " + pv.getPlayer().getPlaybackState());
        c.pause().stop().destroy();
        System.out.println("D2 inline after return pos " + inline.getCurrentPosition() + " pwr " + inline.getPlayWhenReady() + " window " + inline.getCurrentWindowIndex());

        // play link on page 2
        go(a, 1);
        PageFragment p2 = shown(a);
        View link = view(p2, "video_link");
        System.out.println("D2 link view " + link);
        tap(link);
        TestHost.idle();
        Intent j = shadowOf(a).getNextStartedActivity();
        System.out.println("D2 link intent " + j + " " + (j == null ? null : j.getExtras()));
        if (j != null) {
            ActivityController<FullScreenVideoActivity> c2 = Robolectric.buildActivity(FullScreenVideoActivity.class, j).setup();
            PlayerView pv2 = c2.get().findViewById(R.id.exoplayer);
            System.out.println("D2 link fs pos " + pv2.getPlayer().getCurrentPosition() + " pwr " + pv2.getPlayer().getPlayWhenReady() + " state " + pv2.getPlayer().getPlaybackState());
        }
        // no video
        ActivityController<FullScreenVideoActivity> c3 = Robolectric.buildActivity(FullScreenVideoActivity.class).create();
        System.out.println("D2 novideo toast " + ShadowToast.getTextOfLatestToast() + " finishing " + c3.get().isFinishing());
    }
}
