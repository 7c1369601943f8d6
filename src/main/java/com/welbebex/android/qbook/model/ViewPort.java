package com.welbebex.android.qbook.model;

/**
 * A named scroll position of a page, in pixels.
 */
public class ViewPort {
    String name;
    /**
     * Scroll offsets in pixels for the position called name.
     */
    double x;
    double y;

    public String getName() {
        return name;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
