package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * A section starting on a page; its text element shows the page number.
 */
public class Section implements Serializable {
    /**
     * The id of the element whose text shows this section's page number.
     */
    int elementId;

    public int getElementId() {
        return elementId;
    }
}
