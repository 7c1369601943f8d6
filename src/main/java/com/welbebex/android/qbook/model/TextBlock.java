package com.welbebex.android.qbook.model;

/**
 * The timing of one word of a read-along text: where it is in the text and when the narration
 * speaks it (seconds).
 */
public class TextBlock {
    String name;
    String command;
    int start;
    /**
     * start and length index characters of the element's text; time and duration are seconds from
     * the start of the narration.
     */
    int length;
    double time;
    double duration;

    public String getName() {
        return name;
    }

    public String getCommand() {
        return command;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public double getTime() {
        return time;
    }

    public double getDuration() {
        return duration;
    }
}
