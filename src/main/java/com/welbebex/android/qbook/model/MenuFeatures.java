/*
 * Holds the four menu switches that PageSize.open reads from the books row. It is Serializable, so
 * it travels with the serialized book.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * Which menu items the book offers.
 */
public class MenuFeatures implements Serializable {
    boolean playEnabled;
    boolean backgroundHidden;
    boolean recordingEnabled;
    boolean paintEnabled;

    public boolean isPlayEnabled() {
        return playEnabled;
    }

    public boolean isBackgroundHidden() {
        return backgroundHidden;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public boolean isPaintEnabled() {
        return paintEnabled;
    }
}
