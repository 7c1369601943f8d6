package com.welbebex.android.qbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.PlaybackSettings;
import com.welbebex.android.qbook.model.Word;
import com.welbebex.android.qbook.views.AssetAnimationView;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.PageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TryReadAlong {
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static PageFragment page(BookActivity a, int n) throws Exception {
        for (int i = 0; i < 200; i++) {
            TestHost.idle();
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (f instanceof PageFragment && f.isResumed() && ((PageFragment) f).isPageReady()
                        && ((PageFragment) f).getPage().getNumber() == n) { TestHost.idle(); return (PageFragment) f; }
            Thread.sleep(20);
        }
        throw new AssertionError("page " + n);
    }
    static PageView text(PageFragment f) {
        for (PageView v : f.getPageViews()) if (!v.getTimmings().isEmpty()) return v;
        throw new AssertionError("no text");
    }
    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException e) { }
        }
        throw new NoSuchFieldException(name);
    }
    static Word word(PageFragment f, String t) {
        for (PlaybackSettings ps : f.getPage().getElements()) if (ps.getType() == 300 && ps.getWords() != null)
            for (Word w : ps.getWords()) if (w.level == 0 && w.getText().equals(t)) return w;
        throw new AssertionError(t);
    }
    static void touch(View layer, int action, Word w) {
        float x = (float) (w.getX() + w.getWidth() / 2), y = (float) (w.getY() + w.getHeight() / 2);
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }
    static String hl(PageView v) {
        CharSequence s = v.getText();
        StringBuilder b = new StringBuilder();
        for (ForegroundColorSpan span : ((Spannable) s).getSpans(0, s.length(), ForegroundColorSpan.class))
            b.append("[").append(s.subSequence(((Spannable) s).getSpanStart(span), ((Spannable) s).getSpanEnd(span))).append("]");
        return b.toString();
    }
    static String player(Object v, String name) throws Exception {
        MediaPlayer mp = (MediaPlayer) field(v, name);
        if (mp == null) return "null";
        ShadowMediaPlayer sp = shadowOf(mp);
        return sp.getState() + " " + (sp.getDataSource() == null ? "" : sp.getDataSource().toString().replaceAll(".*\\?", "?")) + " pos=" + (sp.getState() == ShadowMediaPlayer.State.STARTED ? mp.getCurrentPosition() : -1);
    }
    static void shot(BookActivity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    static void spy(BookActivity a) {
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                System.out.println("  @" + SystemClock.uptimeMillis() + " " + i.getAction().replace("QBookNotification.action.", "") + " page=" + i.getIntExtra("QBookNotification.param.PageNumber", -1));
            }
        };
        for (String act : new String[]{"PageChanged", "AutoPlayTurnedOn", "AutoPlayTurnedOff", "TextBlockFinishedPlaying"})
            LocalBroadcastManager.getInstance(a).registerReceiver(r, new IntentFilter("QBookNotification.action." + act));
    }

    @Test
    public void more() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        page(a, 1);
        a.viewPager.setCurrentItem(1);
        PageFragment f2 = page(a, 2);
        idle(1000);
        spy(a);
        Word pond = word(f2, "pond");
        View layer = (View) text(f2).getParent();
        touch(layer, MotionEvent.ACTION_DOWN, pond);
        touch(layer, MotionEvent.ACTION_UP, pond);
        idle(500);
        System.out.println("after pond tap page=" + a.getCurrentPageNumber());
        PageFragment f3 = page(a, 3);
        idle(1000);
        PlaybackSettings link = null;
        for (PlaybackSettings ps : f3.getPage().getElements()) if (ps.getName().equals("autoplay_link")) link = ps;
        View lv = link.getView();
        float x = lv.getX() + lv.getWidth() / 2f, y = lv.getY() + lv.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis();
        View l3 = (View) lv.getParent();
        l3.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
        l3.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_UP, x, y, 0));
        System.out.println("touch: auto=" + a.isPlaying());
        TestHost.idle();
        System.out.println("touch+idle: auto=" + a.isPlaying());
        a.menuButton.performClick();
        TestHost.idle();
        View stop = a.getMenuState().getDrawerLayout().findViewWithTag("PLAY:ON");
        stop.performClick();
        TestHost.idle();
        PageView v3 = text(f3);
        System.out.println("stop+idle auto=" + a.isPlaying() + " hl=" + hl(v3) + " text=" + player(v3, "textPlayer"));
        a.menuButton.performClick();
        TestHost.idle();
        // cue on page 2: go back, start autoplay from the menu, sample finely
        a.viewPager.setCurrentItem(1);
        f2 = page(a, 2);
        idle(500);
        AssetAnimationView frog = null;
        for (AssetAnimationView an : (java.util.List<AssetAnimationView>) field(f2, "animations")) if (an.getIdentifier().equals("frog_anim")) frog = an;
        a.menuButton.performClick();
        idle(300);
        a.getMenuState().getDrawerLayout().findViewWithTag("PLAY:OFF").performClick();
        long s = SystemClock.uptimeMillis();
        PageView v2 = text(f2);
        for (int t = 0; t < 400 && a.getCurrentPageNumber() == 2; t++) {
            long before = SystemClock.uptimeMillis();
            shadowOf(Looper.getMainLooper()).runOneTask();
            System.out.println("p2 " + before + "->" + SystemClock.uptimeMillis() + " hl=" + hl(v2) + " frog=" + field(frog, "playing") + " idx=" + field(frog, "frameIndex"));
        }
    }

    @Test
    public void gestures() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        PageFragment f = page(a, 1);
        PageView v = text(f);
        View layer = (View) v.getParent();
        System.out.println("TEXT '" + v.getText() + "' layer=" + layer.getClass().getSimpleName() + " " + layer.getWidth() + "x" + layer.getHeight());
        touch(layer, MotionEvent.ACTION_DOWN, word(f, "Little"));
        touch(layer, MotionEvent.ACTION_UP, word(f, "Little"));
        for (int t = 0; t < 16; t++) {
            idle(100);
            System.out.println("tap +" + (t + 1) * 100 + " hl=" + hl(v) + " word=" + player(v, "wordPlayer"));
            if (t == 4) shot(a, "c2_tap");
        }
        Word frog = word(f, "Frog");
        touch(layer, MotionEvent.ACTION_DOWN, frog);
        touch(layer, MotionEvent.ACTION_UP, frog);
        idle(100);
        touch(layer, MotionEvent.ACTION_DOWN, frog);
        touch(layer, MotionEvent.ACTION_UP, frog);
        for (int t = 0; t < 30; t++) {
            idle(200);
            System.out.println("spell +" + (t + 1) * 200 + " hl=" + hl(v) + " word=" + player(v, "wordPlayer"));
        }
        touch(layer, MotionEvent.ACTION_DOWN, word(f, "The"));
        touch(layer, MotionEvent.ACTION_MOVE, word(f, "Little"));
        System.out.println("drag move1 hl=" + hl(v));
        touch(layer, MotionEvent.ACTION_MOVE, frog);
        System.out.println("drag move2 hl=" + hl(v));
        touch(layer, MotionEvent.ACTION_UP, frog);
        for (int t = 0; t < 14; t++) {
            idle(100);
            System.out.println("drag +" + (t + 1) * 100 + " hl=" + hl(v) + " text=" + player(v, "textPlayer") + " playing=" + v.isPlaying());
            if (t == 1) shot(a, "c2_drag");
        }
    }

    @Test
    public void autoplayFromMenu() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        page(a, 1);
        spy(a);
        a.menuButton.performClick();
        idle(300);
        View play = a.getMenuState().getDrawerLayout().findViewWithTag("PLAY:OFF");
        System.out.println("play button " + play);
        play.performClick();
        System.out.println("after click tag=" + play.getTag() + " auto=" + a.isPlaying());
        for (int t = 0; t < 100; t++) {
            idle(100);
            int p = a.getCurrentPageNumber();
            String s = "";
            try {
                PageFragment f = page(a, p);
                for (PageView v : f.getPageViews()) s += v.isPlaying() + hl(v) + " text=" + player(v, "textPlayer") + " ";
                for (AssetAnimationView an : (java.util.List<AssetAnimationView>) field(f, "animations")) s += " " + an.getIdentifier() + "=" + field(an, "playing");
            } catch (AssertionError e) { s = "not ready"; }
            System.out.println("t=" + SystemClock.uptimeMillis() + " page=" + p + " auto=" + a.isPlaying() + " " + s);
            if (!a.isPlaying()) break;
        }
        System.out.println("end tag=" + a.getMenuState().getDrawerLayout().findViewWithTag("PLAY:OFF"));
    }

    @Test
    public void autoplayLinkAndStop() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        page(a, 1);
        a.viewPager.setCurrentItem(2);
        PageFragment f3 = page(a, 3);
        idle(1000);
        spy(a);
        PlaybackSettings link = null;
        for (PlaybackSettings ps : f3.getPage().getElements()) if (ps.getName().equals("autoplay_link")) link = ps;
        View lv = link.getView();
        float x = lv.getX() + lv.getWidth() / 2f, y = lv.getY() + lv.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis();
        View layer = (View) lv.getParent();
        System.out.println("link view " + lv.getClass().getSimpleName() + " layer " + layer.getClass().getSimpleName());
        layer.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_UP, x, y, 0));
        lv.performClick();
        System.out.println("auto=" + a.isPlaying());
        PageView v = text(f3);
        for (int t = 0; t < 5; t++) { idle(100); System.out.println("p3 hl=" + hl(v) + " text=" + player(v, "textPlayer")); }
        // stop through the menu
        a.menuButton.performClick();
        idle(300);
        View stop = a.getMenuState().getDrawerLayout().findViewWithTag("PLAY:ON");
        System.out.println("stop button " + stop + " auto=" + a.isPlaying());
        stop.performClick();
        System.out.println("after stop (no idle) auto=" + a.isPlaying() + " hl=" + hl(v) + " text=" + player(v, "textPlayer") + " tag=" + stop.getTag());
        idle(3000);
        System.out.println("after 3s page=" + a.getCurrentPageNumber() + " hl=" + hl(v) + " auto=" + a.isPlaying());
    }

    @Test
    public void animations() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        page(a, 1);
        a.viewPager.setCurrentItem(1);
        PageFragment f = page(a, 2);
        Thread.sleep(500);
        idle(100);
        AssetAnimationView frog = null, fly = null;
        for (AssetAnimationView an : (java.util.List<AssetAnimationView>) field(f, "animations"))
            if (an.getIdentifier().equals("frog_anim")) frog = an; else fly = an;
        Canvas c = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        float x = frog.getX() + frog.getWidth() / 2f, y = frog.getY() + frog.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis();
        View layer = (View) frog.getParent();
        layer.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_UP, x, y, 0));
        for (int i = 0; i < 8; i++) {
            View root = a.getWindow().getDecorView();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            System.out.println("draw " + i + ": frog idx=" + field(frog, "frameIndex") + " playing=" + field(frog, "playing") + " | fly idx=" + field(fly, "frameIndex") + " playing=" + field(fly, "playing"));
            idle(110);
        }
        for (int i = 0; i < 8; i++) {
            idle(300);
            View root = a.getWindow().getDecorView();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            System.out.println("later " + i + ": fly idx=" + field(fly, "frameIndex") + " playing=" + field(fly, "playing"));
        }
        shot(a, "c2_anim");
    }
}
