/*
 * Serves the bytes of one book asset, stored in the book's SQLite database, as a read-only file
 * descriptor. openFile takes the database file from the URI path and the asset id from the "id"
 * query parameter. It reads the bytes with ImageAsset.readContent on a read-only connection, then
 * writes them to a temporary file in the cache directory and opens that file. The other provider
 * operations do no work and return null or zero.
 */
package com.welbebex.android.qbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.welbebex.android.qbook.model.ImageAsset;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves the bytes of a book's asset: content://&lt;application id&gt;&lt;database path&gt;?id=&lt;asset id&gt;.
 */
public class BookContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing needs setting up here; returning true reports that the provider loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String id = uri.getQueryParameter("id");
        File book = new File(uri.getPath());
        // A missing id, or a URI path that is not an existing file, fails the same way callers of
        // ContentResolver see any missing file.
        if (id == null || !book.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        byte[] content;
        // Opened read-only and without localized collators, so no locale setup is done for a
        // connection that only reads one row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            // A non-numeric id such as "abc" throws NumberFormatException, which sets content to
            // null and so ends in FileNotFoundException below.
            content = ImageAsset.readContent(db, Long.parseLong(id));
        } catch (NumberFormatException e) {
            content = null;
        } finally {
            // Closed in finally, so the connection is released even when readContent throws.
            db.close();
        }
        if (content == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The bytes go to a temporary file that is unlinked once opened; the descriptor keeps it.
        try {
            File file = File.createTempFile("asset", null, getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            out.write(content);
            out.close();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return pfd;
        } catch (IOException e) {
            // openFile may only throw FileNotFoundException, so write and open failures are turned
            // into it.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
