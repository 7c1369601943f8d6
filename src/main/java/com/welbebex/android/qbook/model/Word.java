package com.welbebex.android.qbook.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A word of a read-along text with its hit box on the page; level-0 words hold their sub-words
 * (level 1), which spell them out letter by letter.
 */
public class Word {
    /**
     * 0 for a word, 1 for a sub-word; PageView gives only level-0 words a tap span.
     */
    public int level;
    int id;
    String text;
    double x;
    double y;
    double width;
    double height;
    /**
     * start and length place the word in the element's text; PageView pairs the word with the
     * TextBlock of exactly this range.
     */
    int start;
    int length;
    int assetId;
    PlaybackSettings element;
    final List<Word> subTexts = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    /** The id of the word's sound asset, 0 when it has none. */
    public int getAssetId() {
        return assetId;
    }

    public PlaybackSettings getElement() {
        return element;
    }

    public List<Word> getSubTexts() {
        return subTexts;
    }
}
