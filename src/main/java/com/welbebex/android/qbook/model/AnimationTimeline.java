/*
 * Holds an animation's timeline switches and timings. Page.loadElements fills the package-private
 * fields from the timelines table, and the getters expose them read-only.
 */
package com.welbebex.android.qbook.model;

/**
 * Playback settings of a frame animation; delays are in 1/90 s.
 */
public class AnimationTimeline {
    boolean autoPlay;
    boolean looping;
    double loopDelay;
    double frameInterval;
    boolean holdingLastFrame;

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isLooping() {
        return looping;
    }

    public double getLoopDelay() {
        return loopDelay;
    }

    public double getFrameInterval() {
        return frameInterval;
    }

    public boolean isHoldingLastFrame() {
        return holdingLastFrame;
    }
}
