/*
 * Supplies the line-art pages of the paint screen, either from the book database (one sketch per
 * page, joined through page_sketches) or from image files under the app's "sketches" assets. Each
 * instance keeps the encoded image bytes and a target size already multiplied by the caller's
 * scale. Decoding happens only in getBitmap.
 */
package com.welbebex.android.qbook.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A sketch to paint over: a page's line art at the paint screen's scale.
 */
public class BookPage {
    private final byte[] content;
    private final double width;
    private final double height;

    BookPage(byte[] content, double width, double height) {
        this.content = content;
        this.width = width;
        this.height = height;
    }

    /** The sketches of the book's pages, in page order. */
    public static List<BookPage> loadPages(String bookPath, double scale) {
        List<BookPage> pages = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(bookPath, null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // Dividing by the asset's own scale gives its size at scale 1, and the multiplication
        // below applies the paint scale. For example, a 2048-wide sketch stored at scale 2 with
        // scale 0.5 becomes 512 wide.
        Cursor c = db.rawQuery("SELECT a.content, a.width / a.scale, a.height / a.scale"
                + " FROM pages p, page_sketches s, assets a"
                + " WHERE s.page_id = p.id AND a.id = s.asset_id ORDER BY p.page_number", null);
        // The inner join skips pages that have no sketch, so a list index need not equal page
        // number - 1.
        while (c.moveToNext()) {
            pages.add(new BookPage(c.getBlob(0), c.getDouble(1) * scale, c.getDouble(2) * scale));
        }
        c.close();
        db.close();
        return pages;
    }

    /** The sketches shipped in the app's assets under "sketches/", in file name order. */
    public static List<BookPage> loadSketches(Context context, double scale, double width, double height) {
        List<BookPage> pages = new ArrayList<>();
        try {
            String[] names = context.getAssets().list("sketches");
            // Sorting makes the order follow file names, e.g. "01.png" before "02.png", whatever
            // order the asset listing returns.
            Arrays.sort(names);
            for (String name : names) {
                InputStream in = context.getAssets().open("sketches/" + name);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                in.close();
                // Every asset sketch gets the same size, width * scale by height * scale, whatever
                // its own pixel size.
                pages.add(new BookPage(out.toByteArray(), width * scale, height * scale));
            }
        } catch (IOException e) {
            // Any read failure becomes unchecked, so the caller gets either the full list or no
            // list.
            throw new RuntimeException(e);
        }
        return pages;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /** A new bitmap of the sketch at its page size on each call. */
    public Bitmap getBitmap() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
        // The decoded bitmap has the file's own size and is rescaled with filtering to the rounded
        // page size, e.g. 511.6 becomes 512.
        return Bitmap.createScaledBitmap(bitmap, (int) Math.round(width), (int) Math.round(height), true);
    }
}
