/*
 * Robolectric tests of PaintActivity, opened from the book's drawer with the intent the book
 * starts and then set up by the test. They draw with synthetic touch strokes and read the
 * DrawingView's paint bitmap to check undo, per-page drawings saved as painting files beside the
 * book database, brush width from the slider kept in preferences, and page positions out of range.
 * The last test uses the bundled sketches to check the shared JPEG merges drawing and sketch and
 * that delete asks before clearing.
 */
package com.welbebex.android.qbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.views.DrawingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Paint mode: drawing over a page's sketch, launched from the book's drawer menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class PaintTest {

    /**
     * Moves the main looper's clock forward and runs the tasks due within that time.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Drawer menu, Paint; PaintActivity from the intent the book sent (optionally with the bundled sketches). */
    private static ActivityController<PaintActivity> paint(BookActivity main, boolean assets) {
        main.menuButton.performClick();
        wait(500);
        main.getWindow().getDecorView().findViewWithTag("PAINT:OFF").performClick();
        wait(1500);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getBook().getDatabasePath(), intent.getStringExtra("bookPath"));
        assertEquals(main.viewPager.getCurrentItem(),
                PreferenceManager.getDefaultSharedPreferences(main).getInt("PaintActivity.SKETCH_POS", -1));
        // setup runs the activity through create, start and resume.
        ActivityController<PaintActivity> pc = Robolectric.buildActivity(PaintActivity.class,
                intent.putExtra("loadFromAssets", assets)).setup();
        wait(1000);
        pc.get().findViewById(R.id.ImageView_Hamburger).performClick();
        wait(500);
        return pc;
    }

    private static void item(PaintActivity pa, String tag) {
        pa.getWindow().getDecorView().findViewWithTag(tag).performClick();
        wait(1000);
    }

    /**
     * DOWN, ten MOVEs at i/10 of the way with integer division, then UP. For (100, 100) to (400,
     * 300), i = 5 gives (250, 200), the pixel the tests check for ink.
     */
    private static void stroke(DrawingView v, int x0, int y0, int x1, int y1) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 11, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Pixels a vertical stroke drawn at x changes along one row. */
    private static int strokeWidth(DrawingView v, int x) {
        Bitmap before = v.getPaintBitmap().copy(Bitmap.Config.ARGB_8888, false);
        stroke(v, x, 100, x, 600);
        int n = 0;
        for (int i = x - 40; i < x + 40; i++) {
            n += before.getPixel(i, 350) != v.getPaintBitmap().getPixel(i, 350) ? 1 : 0;
        }
        return n;
    }

    /**
     * Selects a page through the paint drawer's thumbnail list.
     */
    private static void thumb(PaintActivity pa, int row) {
        ListView thumbs = pa.drawerController.getThumbnailList();
        thumbs.performItemClick(thumbs.getChildAt(row), row, thumbs.getItemIdAtPosition(row));
        wait(500);
    }

    @Test
    public void strokesUndoAndEachPagesDrawingIsKeptAcrossPagesAndVisits() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        // Item 1 is page 2, set without the smooth scroll.
        main.viewPager.setCurrentItem(1, false);
        wait(500);
        ActivityController<PaintActivity> pc = paint(main, false);
        PaintActivity pa = pc.get();
        DrawingView dv = (DrawingView) pa.paintView;
        // The canvas must use that page's own sketch object.
        assertSame(pa.pages.get(1), dv.getSketchImage());

        // A pixel value of 0 is fully transparent: nothing drawn yet.
        assertEquals(0, dv.getPaintBitmap().getPixel(250, 200));
        stroke(dv, 100, 100, 400, 300);
        int ink = dv.getPaintBitmap().getPixel(250, 200);
        assertNotEquals(0, ink);
        // The second stroke is horizontal at y 400 and crosses (300, 400); undo must remove only
        // it.
        stroke(dv, 100, 400, 500, 400);
        assertEquals(ink, dv.getPaintBitmap().getPixel(300, 400));
        item(pa, "UNDO:OFF");
        assertEquals(ink, dv.getPaintBitmap().getPixel(250, 200));
        assertNotEquals(ink, dv.getPaintBitmap().getPixel(300, 400));
        assertEquals(0, dv.getPaintBitmap().getPixel(700, 600)); // undo brings back no sketch or white

        // Page 1's thumbnail: page 2's drawing is saved, page 1 shows its own sketch and no drawing.
        File saved = new File(new File(main.getBook().getDatabasePath()).getParentFile(), "painting_1.png");
        // Moving to page 1 saves page 2's drawing as painting_1.png beside the book database and
        // shows page 1 without it.
        thumb(pa, 0);
        assertEquals(ink, BitmapFactory.decodeFile(saved.getPath()).getPixel(250, 200));
        assertSame(pa.pages.get(0), dv.getSketchImage());
        assertEquals(0, dv.getPaintBitmap().getPixel(250, 200));
        // Back on page 2 the saved drawing is loaded again.
        thumb(pa, 1);
        assertEquals(ink, dv.getPaintBitmap().getPixel(250, 200));

        // The back item returns to the book; Paint again shows the saved drawing.
        item(pa, "BACK:ON");
        assertTrue(pa.isFinishing());
        // The controller does not end the finished activity itself, so its lifecycle is ended by
        // hand.
        pc.pause().stop().destroy();
        DrawingView again = (DrawingView) paint(main, false).get().paintView;
        assertEquals(ink, again.getPaintBitmap().getPixel(250, 200));
    }

    @Test
    public void aPagePositionBeyondThisBooksPagesOpensItsFirstSketch() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        // Position 9 is beyond the book's four pages.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("PaintActivity.SKETCH_POS", 9).commit();
        PaintActivity pa = Robolectric.buildActivity(PaintActivity.class, new Intent(main, PaintActivity.class)
                .putExtra("bookPath", main.getBook().getDatabasePath())).setup().get();
        wait(1000);
        assertSame(pa.pages.get(0), ((DrawingView) pa.paintView).getSketchImage());
    }

    @Test
    public void brushSliderSetsTheStrokeWidthAndItIsRemembered() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        ActivityController<PaintActivity> pc = paint(main, false);
        // PAINT:OFF in the paint menu opens the brush panel.
        item(pc.get(), "PAINT:OFF");
        ViewGroup panel = pc.get().findViewById(R.id.left_drawer_2);
        // The slider is found by position: the second child of the panel's second child.
        SeekBar slider = (SeekBar) ((ViewGroup) panel.getChildAt(1)).getChildAt(1);
        DrawingView dv = (DrawingView) pc.get().paintView;
        // Progress 0 must give about 12 pixels and 100 about 36, within 1. Each measurement uses
        // its own x (300, 400, 500), so the 80-pixel windows do not overlap.
        slider.setProgress(0);
        assertEquals(12, strokeWidth(dv, 300), 1);
        slider.setProgress(100);
        assertEquals(36, strokeWidth(dv, 400), 1);
        // The last width is stored and used again by the next PaintActivity.
        assertEquals(36, PreferenceManager.getDefaultSharedPreferences(main).getInt("PaintActivity.BRUSH_SIZE", -1));

        item(pc.get(), "BACK:ON");
        pc.pause().stop().destroy();
        assertEquals(36, strokeWidth((DrawingView) paint(main, false).get().paintView, 500), 1);
    }

    @Test
    public void bundledSketchesShareAsJpegWithTheDrawingAndDeleteAsksBeforeClearing() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        PaintActivity pa = paint(main, true).get();
        DrawingView dv = (DrawingView) pa.paintView;
        Bitmap sketch = dv.getSketchBitmap();
        Bitmap art = BitmapFactory.decodeStream(pa.getAssets().open("sketches/sketch_1.png"));
        assertEquals(4, pa.pages.size());
        // The sketch is the bundled sketch scaled to the sketch bitmap's size.
        assertTrue(Bitmap.createScaledBitmap(art, sketch.getWidth(), sketch.getHeight(), true).sameAs(sketch));

        stroke(dv, 100, 100, 400, 300);
        item(pa, "SHARE:OFF");
        Intent mail = shadowOf(pa).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing writes a JPEG named after the app into the files directory.
        assertEquals(new File(pa.getFilesDir(), pa.getString(R.string.app_name) + ".jpg").getPath(), uri.getPath());
        Bitmap jpeg = BitmapFactory.decodeFile(uri.getPath());
        int drawn = jpeg.getPixel(250, 200);
        // Red above 150 and green below 100: the stroke is in the JPEG.
        assertTrue(Integer.toHexString(drawn), (drawn >> 16 & 255) > 150 && (drawn >> 8 & 255) < 100);
        int line = 400;
        // Walks down column 500 from row 400 until the sketch's blue channel drops to 64 or less,
        // the first dark line pixel; the JPEG must be dark there too.
        while ((sketch.getPixel(500, line) & 255) > 64) {
            line++;
        }
        assertTrue("sketch line in the JPEG", (jpeg.getPixel(500, line) & 255) < 100);

        item(pa, "DELETE:OFF");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Cancel must leave the drawing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotEquals(0, dv.getPaintBitmap().getPixel(250, 200));
        item(pa, "DELETE:OFF");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wait(100);
        Bitmap paint = dv.getPaintBitmap();
        // After OK the paint bitmap must equal a fresh bitmap of the same size and config, with
        // every pixel transparent.
        assertTrue(Bitmap.createBitmap(paint.getWidth(), paint.getHeight(), paint.getConfig()).sameAs(paint));
    }
}
