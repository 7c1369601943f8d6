package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

/**
 * An asset of the book (image, sound or video). Its bytes stay in the database and are read each
 * time a bitmap is asked for, so callers may recycle what they get.
 */
public class ImageAsset implements Serializable {
    /** The columns {@link #read} expects, in this order, from "assets a". */
    static final String COLUMNS = "a.id, a.name, a.type, a.file_name, a.add_info, a.linked_page, a.delay,"
            + " a.width, a.height, a.scale";

    private int id;
    private String name;
    private String type;
    private String fileName;
    private String addInfo;
    private String linkedPage;
    private double delay;
    private double width;
    private double height;
    private double assetScale;
    /**
     * assetScale is the scale the stored image was made at; scale is the display scale, the book's
     * unless setScale changed it.
     */
    private double scale;
    private String databasePath;

    /**
     * Reads columns by position, so their order here must match COLUMNS. The book's scale and
     * database path are copied in so the bytes can be loaded later without the book.
     */
    static ImageAsset read(Cursor c, PageSize book) {
        ImageAsset a = new ImageAsset();
        a.id = c.getInt(0);
        a.name = c.getString(1);
        a.type = c.getString(2);
        a.fileName = c.getString(3);
        a.addInfo = c.getString(4);
        a.linkedPage = c.getString(5);
        a.delay = c.getDouble(6);
        a.width = c.getDouble(7);
        a.height = c.getDouble(8);
        a.assetScale = c.getDouble(9);
        a.scale = book.getScale();
        a.databasePath = book.getDatabasePath();
        return a;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The MIME type, e.g. "image/png", "audio/wav" or "video/mp4". */
    public String getType() {
        return type;
    }

    /** The file name of a video shipped in the app's assets. */
    public String getFileName() {
        return fileName;
    }

    public String getAddInfo() {
        return addInfo;
    }

    public String getLinkedPage() {
        return linkedPage;
    }

    /** Seconds. */
    public double getDelay() {
        return delay;
    }

    /** The scale {@link #getBitmap()} renders at. */
    public void setScale(double scale) {
        this.scale = scale;
    }

    public Bitmap getBitmap() {
        // Stored size divided by the asset's scale, times the display scale: 1024 px at asset
        // scale 2, shown at 0.75, gives 384.
        return getBitmap((int) Math.round(width * scale / assetScale), (int) Math.round(height * scale / assetScale));
    }

    public Bitmap getBitmap(int w, int h) {
        // Opened and closed on every call, so no handle is kept between reads and only the path
        // needs to be stored.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
            byte[] content = readContent(db, id);
            Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
            return Bitmap.createScaledBitmap(bitmap, w, h, true);
        } finally {
            db.close();
        }
    }

    /** The bytes of asset {@code id}, or null when there is no such asset. */
    public static byte[] readContent(SQLiteDatabase db, long id) {
        Cursor c = db.rawQuery("SELECT content FROM assets WHERE id = ?", new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }
}
