package com.welbebex.android.qbook.model;

/**
 * A link of an element: its command says what a tap does (a URL, a page number, "play", ...).
 */
public class LinkItem {
    String command;

    public String getCommand() {
        return command;
    }

    /** An animation whose link command is "play" starts when tapped. */
    public boolean isPlayable() {
        // Compared case-sensitively: "Play" is not playable, and a null command gives false.
        return "play".equals(command);
    }
}
