/*
 * Robolectric tests of start-up against the sample book: the database copied from assets into the
 * files directory, the content provider that serves asset blobs from that copy, the saved reader
 * language, and keeping an existing copy on a later start. Tests open the copy with SQLiteDatabase
 * to compare it with what the app shows or serves.
 */
package com.welbebex.android.qbook;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.welbebex.android.qbook.TKW0001.MainActivity;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.PlaybackSettings;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Start, the book's content provider and the reader's language (the sample book in assets/book.db). */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Element names of the page's model, in the order getElements returns them.
     */
    private static List<String> names(PageFragment page) {
        List<String> names = new ArrayList<>();
        for (PlaybackSettings ps : page.getPage().getElements()) {
            names.add(ps.getName());
        }
        return names;
    }

    /**
     * Reads the whole stream and closes it through try-with-resources, even when reading fails.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void startOpensPageOneOfTheCopiedBook() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        assertTrue(main instanceof MainActivity);

        File copy = new File(app.getFilesDir(), "book.db");
        // The copy must match the asset byte for byte, and the book must read from that copy.
        assertArrayEquals(bytes(app.getAssets().open("book.db")), bytes(new FileInputStream(copy)));
        assertEquals(copy.getAbsolutePath(), main.getBook().getDatabasePath());
        assertEquals(4, main.getBook().getPages().size());

        PageFragment page = TestHost.shown(main);
        // Pager item 0 holds page number 1, the cover.
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(1, page.getPage().getNumber());
        assertEquals("The Little Frog", page.getPageViews().get(0).getText().toString());
        assertTrue(page.getPageViews().get(0).isShown());
    }

    @Test
    public void providerServesAnAssetsBytesAndRefusesAnUnknownId() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        String book = main.getBook().getDatabasePath();
        byte[] stored;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(book, null, SQLiteDatabase.OPEN_READONLY);
        // The expected bytes come straight from the assets table of the copy.
        try (Cursor c = db.rawQuery("SELECT content FROM assets WHERE name = 'croak' AND type = 'audio/wav'", null)) {
            c.moveToFirst();
            stored = c.getBlob(0);
        } finally {
            db.close();
        }
        // The URI joins the package name as authority, the database's absolute path, which begins
        // with a slash, and the row id as the id query parameter.
        String base = "content://" + app.getPackageName() + book + "?id=";
        assertArrayEquals(stored, bytes(app.getContentResolver().openInputStream(Uri.parse(base + 54))));

        // An id with no row and an id that is not a number must both fail with
        // FileNotFoundException.
        for (String id : new String[]{"9999", "abc"}) {
            try {
                app.getContentResolver().openInputStream(Uri.parse(base + id));
                fail("id " + id + " was served");
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void savedSecondLanguageLoadsItsRowsAndKeepsLanguageNeutralOnes() throws Exception {
        // commit writes synchronously, so the language is stored before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Main.CurrentLanguage", "Español").commit();
        BookActivity main = (BookActivity) TestHost.start();

        PageFragment page = TestHost.shown(main);
        assertEquals("La Ranita", page.getPageViews().get(0).getText().toString());
        List<String> names = names(page);
        // Rows of the other language are left out, while rows without a language, such as the link
        // and background, stay.
        assertTrue(names.contains("title_es") && !names.contains("title_en"));
        assertTrue(names.contains("web_link") && names.contains("cover_background"));
    }

    @Test
    public void splashKeepsAnExistingCopyOfTheBook() throws Exception {
        TestHost.start();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getFilesDir(), "book.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Changes page 1's name in the copy made by the first start.
        db.execSQL("UPDATE pages SET name = 'Kept' WHERE page_number = ?", new Object[]{1});
        db.close();

        BookActivity again = (BookActivity) TestHost.start();
        // A second start must keep the changed copy rather than copying the asset again.
        assertEquals("Kept", again.getBook().getPages().get(0).getName());
    }
}
