/*
 * A TypefaceSpan that applies a fixed typeface and a fixed text size to the paint both when
 * measuring and when drawing, so both use the same metrics.
 */
package com.welbebex.android.qbook.views;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class SizedTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;
    private final int textSize;

    public SizedTypefaceSpan(String family, Typeface type, int size) {
        super(family);
        typeface = type;
        textSize = size;
    }
    
    private static void applyStyle(Paint paint, Typeface tf, int size) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
        // Styles the old paint had that the new typeface lacks are faked; old BOLD_ITALIC (3) with
        // a BOLD (1) typeface gives 3 & ~1 = 2, so only italic is faked.
        int fakeStyle = oldStyle & ~tf.getStyle();
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
        // Paint text size is in pixels, so the value is used as given.
        paint.setTextSize(size);
    }

	@Override
	public void updateDrawState(TextPaint ds) {
	    applyStyle(ds, typeface, textSize);
	}
	
	@Override
    public void updateMeasureState(TextPaint paint) {
		applyStyle(paint, typeface, textSize);
    }
}
