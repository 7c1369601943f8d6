package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * How read-along words react: single tap plays a word, double tap spells it.
 */
public class PageOptions implements Serializable {
    /**
     * Filled only by PageSize.open from show_words and auto_words; non-zero means true.
     */
    boolean showWords;
    boolean autoWords;

    public boolean isShowWords() {
        return showWords;
    }

    public boolean isAutoWords() {
        return autoWords;
    }
}
