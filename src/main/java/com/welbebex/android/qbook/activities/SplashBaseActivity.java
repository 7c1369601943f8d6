/*
 * On first start, copies the bundled book database from the app's assets into the app's files
 * directory. It then opens the book sized to the display, stores it on the application object,
 * starts the activity that a subclass names and closes itself. The copy goes to a ".part" file
 * that gets the final name only after every byte is written. If the copy fails, the error is
 * logged and the activity finishes without opening the book or starting the next screen.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.welbebex.android.qbook.EventBusHolder;
import com.welbebex.android.qbook.model.PageSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Launch screen: installs the bundled book (assets/book.db) on first start, opens it and hands
 * over to the next activity.
 */
public abstract class SplashBaseActivity extends Activity {

    /**
     * Subclasses name the activity that is shown once the book is open.
     */
    protected abstract Class<?> getNextActivityClass();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File book = new File(getFilesDir(), "book.db");
        try {
            // Only the final name is checked, so a ".part" file left by an interrupted copy does
            // not count and the copy runs again.
            if (!book.exists()) {
                copyAsset("book.db", book);
            }
        } catch (IOException e) {
            Log.e("SplashBaseActivity", "Could not install the book: " + e.getMessage());
            finish();
            return;
        }

        // Full display size in pixels; PageSize.open fits the book's short side to the shorter of
        // these two.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        ((EventBusHolder) getApplication()).book =
                PageSize.open(book.getAbsolutePath(), metrics.widthPixels, metrics.heightPixels);

        startActivity(new Intent(this, getNextActivityClass()));
        // Finishing drops the splash from the back stack, so Back on the next screen does not
        // return here.
        finish();
    }

    private void copyAsset(String name, File target) throws IOException {
        // Written under a temporary name first, so an interrupted copy is not taken for the book.
        File part = new File(target.getPath() + ".part");
        InputStream in = getAssets().open(name);
        OutputStream out = new FileOutputStream(part);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
        if (!part.renameTo(target)) {
            throw new IOException("cannot rename " + part);
        }
    }
}
