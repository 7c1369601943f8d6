package com.welbebex.android.qbook;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Hooks a screen hosting the drawer gives to DrawerController.
 */
public interface BookCallback {

    /** The thumbnail rows of the drawer: _id (page number), width, height, content. */
    Cursor queryPages(SQLiteDatabase db);

    /** Runs the action the drawer queued once it has closed ("" when there is none). */
    void onPanelAction(String action);
}
