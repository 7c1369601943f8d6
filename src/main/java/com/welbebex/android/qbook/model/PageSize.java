/*
 * Opens the book database read-only once. It reads the books row into the page size, read-along
 * options and menu switches, computes the screen scale, then lists pages, section starts and asset
 * metadata before closing the database. Page sizes are scaled as they are read, while assets keep
 * their raw sizes and apply the scale when drawn. Later readers, such as ImageAsset.getBitmap,
 * reopen the database through the stored path.
 */
package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The open book: its database, page size, the scale that fits it to the screen, its pages,
 * sections and assets.
 */
public class PageSize implements Serializable {
    private String databasePath;
    private double width;
    private double height;
    private double scale;
    private final List<Page> pages = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();
    private final List<ImageAsset> assets = new ArrayList<>();
    private final PageOptions pageOptions = new PageOptions();
    private final MenuFeatures menuFeatures = new MenuFeatures();

    /**
     * Opens the book at {@code databasePath}, scaled so that its short side fills the short side
     * of a screen of the given size.
     */
    public static PageSize open(String databasePath, int screenWidth, int screenHeight) {
        PageSize book = new PageSize();
        book.databasePath = databasePath;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            Cursor c = db.rawQuery("SELECT width, height, show_words, auto_words, play_enabled,"
                    + " background_hidden, recording_enabled, paint_enabled FROM books", null);
            // Only the first row of books is used.
            c.moveToFirst();
            book.width = c.getDouble(0);
            book.height = c.getDouble(1);
            book.pageOptions.showWords = c.getInt(2) != 0;
            book.pageOptions.autoWords = c.getInt(3) != 0;
            book.menuFeatures.playEnabled = c.getInt(4) != 0;
            book.menuFeatures.backgroundHidden = c.getInt(5) != 0;
            book.menuFeatures.recordingEnabled = c.getInt(6) != 0;
            book.menuFeatures.paintEnabled = c.getInt(7) != 0;
            c.close();
            // Math.min of two ints gives an int, but dividing it by a double gives a double, so no
            // integer division occurs. For example, a 1080 × 1920 screen and a 1024 × 768 book
            // give 1080 / 768 = 1.40625.
            book.scale = Math.min(screenWidth, screenHeight) / Math.min(book.width, book.height);

            c = db.rawQuery("SELECT p.id, p.page_number, p.name, p.width, p.height, s.element_id"
                    + " FROM pages p LEFT JOIN sections s ON s.page_id = p.id ORDER BY p.page_number", null);
            while (c.moveToNext()) {
                book.pages.add(new Page(book, c.getInt(0), c.getInt(1), c.getString(2),
                        c.getDouble(3) * book.scale, c.getDouble(4) * book.scale));
                Section section = null;
                // A null entry keeps sections index-aligned with pages.
                if (!c.isNull(5)) {
                    section = new Section();
                    section.elementId = c.getInt(5);
                }
                book.sections.add(section);
            }
            c.close();

            // Assets are read after the scale is set, since ImageAsset.read copies the book's
            // current scale and path into each asset.
            c = db.rawQuery("SELECT " + ImageAsset.COLUMNS + " FROM assets a ORDER BY a.id", null);
            while (c.moveToNext()) {
                book.assets.add(ImageAsset.read(c, book));
            }
            c.close();
        } finally {
            // Closed on success and on failure alike. A failure in any query propagates and no
            // book is returned.
            db.close();
        }
        return book;
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getScale() {
        return scale;
    }

    public List<Page> getPages() {
        return pages;
    }

    /** One entry per page, in page order (index = page number - 1); null where no section starts. */
    public List<Section> getSections() {
        return sections;
    }

    /** Every asset of the book, without its bytes. */
    public List<ImageAsset> getAssets() {
        return assets;
    }

    public PageOptions getPageOptions() {
        return pageOptions;
    }

    public MenuFeatures getMenuFeatures() {
        return menuFeatures;
    }
}
