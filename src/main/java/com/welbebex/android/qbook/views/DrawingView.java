/*
 * Finger-painting view that keeps a list of strokes and renders them into an offscreen paint
 * bitmap. Touch events build each stroke point by point and draw its smoothed path straight into
 * that bitmap. onDraw then composites, in order, white, the sketch bitmap, the overlay bitmap and
 * the paint bitmap. Undo rebuilds the paint bitmap from the overlay and the remaining strokes, so
 * each stroke must keep the Paint it was drawn with. Brush changes therefore replace the Paint
 * object instead of altering it.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.welbebex.android.qbook.model.BookPage;

import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View implements PaintSurface
{
	private Bitmap paintBitmap;
	private Bitmap sketchBitmap;
	private Bitmap overlayBitmap;
	/**
	 * A single path is shared by live drawing and replay; startPath resets it, so only one stroke
	 * is built at a time.
	 */
	private final android.graphics.Path currentPath;
	private final Canvas paintCanvas;
	private Paint brushPaint;
	private List<Point> currentPoints;
	private List<Stroke> strokes = new ArrayList<Stroke>();
	/**
	 * End point of the last accepted segment; extendPath measures its tolerance from here, not
	 * from the last raw touch.
	 */
	private float lastX;
	private float lastY;
	private BookPage sketchImage;

	public DrawingView(Context context, int originalWidth, int originalHeight, int brushWidth, int brushColor)
	{
		super(context);
		configurePaint(brushWidth, brushColor);
		paintBitmap = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);
		paintCanvas = new Canvas(paintBitmap);
		this.currentPath = new android.graphics.Path();
	}

	private void extendPath(float targetX, float targetY, Paint paint)
	{
		// Moves under 4 px on both axes are skipped. Example: last (10,10), target (20,12): deltaX
		// is 10, so a quad curve with control (10,10) ends at the midpoint (15,11), and (20,12)
		// becomes the last point.
		float touchTolerance = 4;
		float deltaX = Math.abs(targetX - this.lastX);
		float deltaY = Math.abs(targetY - this.lastY);

		if (deltaX >= touchTolerance || deltaY >= touchTolerance)
		{
			this.currentPath.quadTo(this.lastX, this.lastY, (targetX + this.lastX) / 2, (targetY + this.lastY) / 2);
			this.lastX = targetX;
			this.lastY = targetY;
		}
		// The whole path is redrawn on every call; with the SRC transfer mode, repeated draws
		// replace pixels instead of stacking alpha.
		this.paintCanvas.drawPath(this.currentPath, paint);
	}

	private void startPath(float startX, float startY, Paint paint)
	{
		this.currentPath.reset();

		this.currentPath.moveTo(startX, startY);

		this.lastX = startX;
		this.lastY = startY;
		this.paintCanvas.drawPath(this.currentPath, paint);
	}

	private void endPath(Paint paint)
	{
		// quadTo only reaches the midpoint before the last point, so this line carries the stroke
		// to its end.
		this.currentPath.lineTo(this.lastX, this.lastY);
		this.paintCanvas.drawPath(this.currentPath, paint);
	}

	private void configurePaint(int brushWidth, int brushColor)
	{
		// A fresh Paint is made each time, so strokes already committed keep their own color and
		// width for replay.
		this.brushPaint = new Paint();
		this.brushPaint.setStyle(Paint.Style.STROKE);
		this.brushPaint.setStrokeCap(Paint.Cap.ROUND);
		this.brushPaint.setAntiAlias(true);
		this.brushPaint.setStrokeWidth(brushWidth);
		// -1 selects the eraser: a transparent color drawn with SRC clears pixels of the paint
		// layer.
		if (brushColor == -1)
		{
			this.brushPaint.setColor(Color.TRANSPARENT);
		} else
		{
			// Caps alpha at 0xCC: 0xFF3366FF becomes 0xCC3366FF. Masking an already masked color
			// leaves it unchanged.
			this.brushPaint.setColor((brushColor & 0xCCFFFFFF));
		}
		this.brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	private void redraw()
	{
		invalidate();
	}

	private void continueStroke(float touchX, float touchY)
	{
		this.currentPoints.add(new Point(touchX, touchY));
		extendPath(touchX, touchY, this.brushPaint);
	}

	private void beginStroke(float touchX, float touchY)
	{
		// commitStroke hands this same list to the Stroke, so each gesture needs a new list.
		this.currentPoints = new ArrayList<Point>();
		this.currentPoints.add(new Point(touchX, touchY));
		startPath(touchX, touchY, this.brushPaint);
	}

	private void commitStroke()
	{
		Stroke stroke = new Stroke();
		// Holds a reference to the current Paint; later brush changes build a new Paint and leave
		// this one as it is.
		stroke.paint = this.brushPaint;
		stroke.points = this.currentPoints;
		this.strokes.add(stroke);
		endPath(this.brushPaint);
	}

	private void drawLayers(Canvas canvas)
	{
		// Clears and fills white, then draws sketch and overlay.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		canvas.drawColor(Color.WHITE);
		if (this.sketchBitmap != null)
		{
			canvas.drawBitmap(this.sketchBitmap, 0.0F, 0.0F, null);
		}
		if (this.overlayBitmap != null)
		{
			canvas.drawBitmap(this.overlayBitmap, 0.0F, 0.0F, null);
		}
	}

	private void replayStrokes()
	{
		for (int strokeIndex = 0; strokeIndex < this.strokes.size(); strokeIndex++)
		{
			Stroke stroke = this.strokes.get(strokeIndex);
			for (int pointIndex = 0; pointIndex < stroke.points.size(); pointIndex++)
			{
				Point point = stroke.points.get(pointIndex);
				// The first point starts the path; the extendPath call with the same point adds no
				// segment because both deltas are zero, and only draws.
				if (pointIndex == 0)
				{
					startPath(point.x, point.y, stroke.paint);
					extendPath(point.x, point.y, stroke.paint);
				} else
				{
					extendPath(point.x, point.y, stroke.paint);
				}
			}
			endPath(stroke.paint);
		}
	}

	public void undo()
	{
		// Does nothing when there are no strokes.
		if (this.strokes.size() > 0)
		{
			this.strokes.remove(this.strokes.size() - 1);
			// The paint layer holds only the restored drawing and the strokes; the sketch stays
			// out of it.
			this.paintCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			// The overlay goes in before the strokes, so the replayed strokes land on top of it.
			if (this.overlayBitmap != null)
			{
				this.paintCanvas.drawBitmap(this.overlayBitmap, 0.0F, 0.0F, null);
			}
			replayStrokes();
			redraw();
		}
	}

	public void clear()
	{
		// Unlike undo, this also recycles and drops the overlay, so that bitmap must not be used
		// afterwards.
		this.paintCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		this.strokes.clear();
		if (this.overlayBitmap != null)
		{
			this.overlayBitmap.recycle();
			this.overlayBitmap = null;
		}
		redraw();
	}

	public void setOverlayBitmap(Bitmap bitmap)
	{
		this.overlayBitmap = bitmap;
		// Copied into the paint layer too, so a restored drawing is saved and shared again with
		// the new strokes.
		this.paintCanvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
		redraw();
	}

	public void recycle()
	{
		this.paintBitmap.recycle();
		if (this.sketchBitmap != null)
		{
			this.sketchBitmap.recycle();
		}
		this.sketchImage = null;
	}

	public Bitmap getPaintBitmap()
	{
		return this.paintBitmap;
	}

	public Bitmap getSketchBitmap()
	{
		return this.sketchBitmap;
	}

	public BookPage getSketchImage()
	{
		return this.sketchImage;
	}

	private class Point
	{
		public float x;
		public float y;

		public Point(float x, float y)
		{
			this.x = x;
			this.y = y;
		}
	}

	private class Stroke
	{
		public Paint paint;
		public List<Point> points;
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		drawLayers(canvas);
		// Drawn last, above the sketch and overlay; pixels cleared by the eraser let the layers
		// beneath show.
		canvas.drawBitmap(this.paintBitmap, 0.0F, 0.0F, null);
	}

	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		// Coordinates are truncated to whole pixels.
		float touchX = (int) motionEvent.getX();
		float touchY = (int) motionEvent.getY();

		switch (motionEvent.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			beginStroke(touchX, touchY);
			break;
		case MotionEvent.ACTION_MOVE:
			continueStroke(touchX, touchY);
			break;
		case MotionEvent.ACTION_UP:
			commitStroke();
			break;
		}
		redraw();
		// Returning true for every event keeps the gesture's move and up events coming here; other
		// actions only trigger a redraw.
		return true;
	}

	public void setBrushColor(int brushColor)
	{
		configurePaint((int) this.brushPaint.getStrokeWidth(), brushColor);
	}

	public void setBrushWidth(int brushWidth)
	{
		// An eraser color reads back as 0, not -1, and masking 0 keeps it 0, so the eraser
		// survives a width change.
		configurePaint(brushWidth, this.brushPaint.getColor());
	}

	public void setSketchImage(BookPage sketchImage)
	{
		this.sketchImage = sketchImage;
		// The previous sketch bitmap is recycled before it is replaced.
		if (this.sketchBitmap != null)
		{
			this.sketchBitmap.recycle();
		}
		this.sketchBitmap = sketchImage.getBitmap();
		redraw();
	}
}
