package com.welbebex.android.qbook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The book's page pager; swiping can be switched off (while a word range is dragged or the menu
 * is open).
 */
public class QBookViewPager extends ViewPager {

    private boolean isScrollEnabled = true;

    public QBookViewPager(Context context) {
        super(context);
    }

    public QBookViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsScrollEnabled(boolean isScrollEnabled) {
        this.isScrollEnabled = isScrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While swiping is off, touches are not intercepted, so they reach the page's own views.
        return isScrollEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here leaves the touch unconsumed, so the pager does not scroll.
        return isScrollEnabled && super.onTouchEvent(ev);
    }
}
