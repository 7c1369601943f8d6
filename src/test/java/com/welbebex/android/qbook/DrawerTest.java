/*
 * Robolectric tests of the book's drawer menu on a landscape tablet, driven through the menu
 * button, tagged menu items and Back. They check that thumbnails move to their page and mark the
 * current one, that only one side panel is open at a time, that choosing a language reloads the
 * book and its thumbnails, that the Info reset asks before clearing typed entries, and that the
 * teacher note opens through a file provider. The last test counts local broadcast receivers after
 * a recreate.
 */
package com.welbebex.android.qbook;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.DrawerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

import static com.welbebex.android.qbook.TestHost.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer menu: thumbnails, the Language, Info and Recording panels, Back, the teacher note. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land")
public class DrawerTest {

    /**
     * Opaque ARGB colours of the test thumbnails' bottom band.
     */
    private static final int ENGLISH_BAND = 0xff1f3fbf, SPANISH_BAND = 0xffc0202a;

    /**
     * Finds the item by tag anywhere in the window; tags name an item and its state, such as
     * LANGUAGE:OFF.
     */
    private static void click(BookActivity a, String tag) {
        a.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    /** Views of the open panel showing the text. */
    private static ArrayList<View> inPanel(BookActivity a, String text) {
        // Searches only the side panel container, left_drawer_2, for views whose text contains the
        // given text.
        ArrayList<View> found = new ArrayList<>();
        a.findViewById(R.id.left_drawer_2).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** A thumbnail's bottom band: blue for English, red for Spanish. */
    private static int band(ListView thumbs, int row) {
        // The row's image is found by an id equal to the row index; the band is sampled at the
        // bottom middle, two pixels up from the edge.
        Bitmap b = ((BitmapDrawable) ((ImageView) thumbs.getChildAt(row).findViewById(row)).getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() - 2);
    }

    private static boolean marked(ListView thumbs, int row) {
        return thumbs.getChildAt(row).findViewById(R.id.SelectedImage).getVisibility() == View.VISIBLE;
    }

    @Test
    public void thumbnailGoesToItsPageOnePanelAtATimeAndBackClosesPanelThenDrawer() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        DrawerController drawer = a.getMenuState();
        ListView thumbs = drawer.getThumbnailList();
        a.menuButton.performClick();
        settle(a, 1000);
        assertTrue(drawer.isMenuOpen());
        // Four rows for the four pages, all with English bands, and only row 0, the current page,
        // marked.
        assertEquals(4, thumbs.getChildCount());
        for (int row = 0; row < 4; row++) {
            assertEquals(ENGLISH_BAND, band(thumbs, row));
            assertEquals(row == 0, marked(thumbs, row));
        }

        // Choosing row 2 must go to page 3 and close the drawer; reopened, the mark has moved to
        // row 2.
        thumbs.performItemClick(thumbs.getChildAt(2), 2, thumbs.getItemIdAtPosition(2));
        settle(a, 1000);
        assertEquals(3, a.getCurrentPageNumber());
        assertFalse(drawer.isMenuOpen());
        a.menuButton.performClick();
        settle(a, 1000);
        assertTrue(marked(thumbs, 2) && !marked(thumbs, 0));

        // The Language panel lists Español once.
        click(a, "LANGUAGE:OFF");
        settle(a, 1000);
        assertEquals("LANGUAGE", drawer.getCurrentPanel());
        assertEquals(1, inPanel(a, "Español").size());
        click(a, "INFO:OFF"); // the Language panel closes, then Info opens
        settle(a, 1000);
        assertEquals("INFO", drawer.getCurrentPanel());
        assertEquals(0, inPanel(a, "Español").size());
        assertEquals(1, inPanel(a, a.getString(R.string.panel_info_reset)).size());
        // Item tags follow the panel state: Language back to OFF, Info now ON.
        assertNotNull(a.getWindow().getDecorView().findViewWithTag("LANGUAGE:OFF"));
        assertNotNull(a.getWindow().getDecorView().findViewWithTag("INFO:ON"));

        // The first Back collapses the panel to zero width but leaves the drawer open; the second
        // closes the drawer without finishing the activity.
        a.onBackPressed();
        settle(a, 1000);
        assertEquals(0, a.findViewById(R.id.left_drawer_2).getWidth());
        assertTrue(drawer.isMenuOpen());
        a.onBackPressed();
        settle(a, 1000);
        assertFalse(drawer.isMenuOpen());
        assertFalse(a.isFinishing());
    }

    @Test
    public void languagePanelReloadsTheBookAndItsThumbnailsInTheChosenLanguage() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        // Page 1's Spanish thumbnail already has the drawer's size (100 by 126 dp at this density).
        Bitmap exact = Bitmap.createBitmap(100, 126, Bitmap.Config.ARGB_8888);
        exact.eraseColor(SPANISH_BAND);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        exact.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Flag 0 is OPEN_READWRITE; the Spanish page 1 thumbnail is replaced with a solid red
        // image of the drawer's size.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getBook().getDatabasePath(), null, 0);
        db.execSQL("UPDATE assets SET content = ? WHERE name = 'thumb_p1_es'", new Object[]{png.toByteArray()});
        db.close();
        a.menuButton.performClick();
        settle(a, 1000);
        click(a, "LANGUAGE:OFF");
        settle(a, 1000);
        ((View) inPanel(a, "Español").get(0).getParent()).performClick();
        // A longer wait, as choosing a language reloads the book and closes the drawer.
        settle(a, 1500);

        assertEquals("Español", PreferenceManager.getDefaultSharedPreferences(a).getString("Main.CurrentLanguage", null));
        assertFalse(a.getMenuState().isMenuOpen());
        assertEquals("La Ranita", TestHost.shown(a).getPageViews().get(0).getText().toString());
        a.menuButton.performClick();
        settle(a, 1000);
        // The reopened drawer must show the replaced Spanish thumbnail.
        assertEquals(SPANISH_BAND, band(a.getMenuState().getThumbnailList(), 0));
    }

    @Test
    public void infoResetKeepsTypedEntriesOnCancelAndClearsThemOnOk() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        // Item 3 is page 4, the page with the name box.
        a.viewPager.setCurrentItem(3);
        EditText box = TestHost.shown(a).getTextInputs().get(0);
        box.requestFocus();
        box.setText("Ana");
        box.clearFocus(); // leaving the box saves it
        a.menuButton.performClick();
        settle(a, 1000);
        click(a, "INFO:OFF");
        settle(a, 1000);
        // The reset entry is found by its string in the Info panel.
        View reset = inPanel(a, a.getString(R.string.panel_info_reset)).get(0);

        // Cancel must leave both the stored value and the box's text.
        reset.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelReset).performClick();
        settle(a, 500);
        assertEquals("Ana", PreferenceManager.getDefaultSharedPreferences(a).getString("Textbox-name", null));
        assertEquals("Ana", TestHost.shown(a).getTextInputs().get(0).getText().toString());

        reset.performClick();
        // OK must remove the key and empty the box.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOkToReset).performClick();
        settle(a, 1000);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("Textbox-name"));
        assertEquals("", TestHost.shown(a).getTextInputs().get(0).getText().toString());
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp-port")
    public void teacherNoteIsCopiedOutAndOpenedThroughTheFileProvider() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        a.menuButton.performClick();
        settle(a, 1000);
        // The DOWNLOADING item opens the teacher note.
        click(a, "DOWNLOADING:OFF");

        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is offered through a file provider URI with read permission granted to the
        // viewer.
        assertEquals("com.welbebex.android.qbook.TKW0001.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The served file must hold exactly the bundled PDF's bytes.
        assertArrayEquals(a.getAssets().open("teachernote.pdf").readAllBytes(),
                a.getContentResolver().openInputStream(view.getData()).readAllBytes());

        shadowOf(a.getApplication()).checkActivities(true); // no PDF viewer on this device
        // With activity checking on, starting an intent no activity resolves throws, and the app
        // must show this toast instead.
        click(a, "DOWNLOADING:OFF");
        assertEquals("No PDF viewer is installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRotatedBookLeavesNoReceiverOfItsDrawerOrPicturesBehind() throws Exception {
        TestHost.start();
        // recreate rebuilds the activity as on rotation.
        TestHost.controller.recreate();
        TestHost.shown((BookActivity) TestHost.controller.get());
        // Reads LocalBroadcastManager's private map of registered receivers by reflection.
        java.lang.reflect.Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>) field.get(LocalBroadcastManager.getInstance(TestHost.controller.get()));
        for (String kind : new String[]{"DrawerController", "LandscapeMenuAdapter", "ParallaxLayout"}) {
            // Each of the three classes must have exactly one receiver of a class nested in it, so
            // the receivers of the activity before the recreate are no longer registered.
            assertEquals(kind, 1, receivers.keySet().stream().filter(r -> r.getClass().getName().contains("." + kind + "$")).count());
        }
    }
}
