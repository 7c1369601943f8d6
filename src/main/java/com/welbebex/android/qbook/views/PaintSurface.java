/*
 * Operations a painting surface offers its host: stroke editing, sketch and overlay layers, brush
 * settings, bitmap access and release.
 */
package com.welbebex.android.qbook.views;

import android.graphics.Bitmap;

import com.welbebex.android.qbook.model.BookPage;

public interface PaintSurface
{
	void undo();

	void clear();

	void setOverlayBitmap(Bitmap bitmap);

	void recycle();

	Bitmap getPaintBitmap();

	Bitmap getSketchBitmap();

	void setBrushColor(int color);

	void setBrushWidth(int width);

	void setSketchImage(BookPage sketchImage);
}
