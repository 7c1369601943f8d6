package com.welbebex.android.qbook.model;

/**
 * An event trigger: a cue names its target (an animation, a view port or an element) and the time
 * in ms into the page's reading at which it fires.
 */
public class AnimationCue {
    /**
     * Public and mutable, unlike the other fields, which only Page sets from event_triggers.
     */
    public boolean enabled;
    String target;
    boolean onLoad;
    int time;

    public String getTarget() {
        return target;
    }

    public boolean isOnLoad() {
        return onLoad;
    }

    public int getTime() {
        return time;
    }
}
