package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The page number at the bottom centre of a page whose text has no section heading showing it.
 */
@SuppressLint("ViewConstructor")
public class PageNumberView extends TextView {

    public PageNumberView(Context context, int pageNumber, boolean visible) {
        super(context);
        setText(String.valueOf(pageNumber));
        setTextColor(Color.GRAY);
        setGravity(Gravity.CENTER);
        // Layout params for a FrameLayout parent: the number sits at the bottom centre.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // INVISIBLE rather than GONE keeps the view's space in the layout.
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
