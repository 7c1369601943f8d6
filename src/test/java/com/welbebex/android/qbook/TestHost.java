package com.welbebex.android.qbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.PlaybackSettings;
import com.welbebex.android.qbook.views.PageFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does: the manifest's launcher activity, then the activity it hands over to.
 */
public class TestHost {

    /** The controller of the activity the last start handed over to. */
    public static ActivityController<? extends Activity> controller;

    /** Launches the launcher activity and returns the activity it started, created and resumed. */
    public static Activity start() throws Exception {
        // Earlier tests' activities are never destroyed: their views would hear this test's broadcasts.
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // A null singleton makes the next getInstance build a fresh manager that has no receivers.
        broadcasts.set(null, null);
        // The file provider keeps the first test's folders: this test's files are elsewhere.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Robolectric's media player plays any source for a second: the host's stand-in for the speaker.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A device whose app-specific external storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // This is null if the manifest has no launcher activity, and the next line then throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // This is null if the launcher activity started nothing during its setup.
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        Activity main = controller.get();
        idle();
        return main;
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the page and returns its fragment once its elements are on screen and its music has started. */
    public static PageFragment go(BookActivity a, int pageNumber) throws Exception {
        // The pager counts from 0 and pages count from 1.
        a.viewPager.setCurrentItem(pageNumber - 1);
        PageFragment f = shown(a);
        // The music fades out on timer threads; the next page's music starts when the fade ends.
        for (int i = 0; i < 1200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Timer-")); i++) {
            Thread.sleep(50);
        }
        // Runs what the end of the fade posted to the main looper.
        idle();
        return f;
    }

    /** The shown page's fragment once its elements are on screen (they load on a background thread, however slowly). */
    public static PageFragment shown(BookActivity a) throws Exception {
        // Tries at most 1200 times, 50 ms apart, 60 s in all.
        for (int i = 0; i < 1200; i++) {
            idle();
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // The pager also keeps fragments for neighbouring pages, so the page number must
                // match the shown page.
                if (f instanceof PageFragment && f.isResumed() && ((PageFragment) f).isPageReady()
                        && ((PageFragment) f).getPage().getNumber() == a.getCurrentPageNumber()) {
                    idle();
                    return (PageFragment) f;
                }
            }
            // This is a real sleep, because idling the looper does not run the background loading.
            Thread.sleep(50);
        }
        throw new AssertionError("page " + a.getCurrentPageNumber() + " did not load");
    }

    /** The page's element of that name. */
    public static PlaybackSettings element(PageFragment page, String name) {
        for (PlaybackSettings ps : page.getPage().getElements()) {
            if (ps.getName().equals(name)) return ps;
        }
        throw new AssertionError(name);
    }

    /** A tap on the element's centre, as the page's layer receives it. */
    public static void tap(View v) {
        // getX and getY are in the parent's coordinates, which are the ones the layer's dispatch
        // takes.
        float x = v.getX() + v.getWidth() / 2f, y = v.getY() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View layer = (View) v.getParent();
        // Down and up share one time, so the tap has no duration. The last argument is the meta
        // state.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Runs the looper for ms, drawing the window at each step: the drawer slides only as it is drawn. */
    public static void settle(Activity a, int ms) {
        for (int t = 0; t < ms; t += 50) {
            // Advances the paused looper's clock. ms is rounded up to whole 50 ms steps, so 120
            // runs for 150.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View root = a.getWindow().getDecorView();
            // A window not yet laid out has a width or height of 0, and createBitmap then throws.
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }
}
