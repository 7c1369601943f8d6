package com.welbebex.android.qbook.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a page: its type, place and size in pixels, assets, links and, for read-along
 * text, its words and timings.
 */
public class PlaybackSettings {
    /**
     * Filled by Page.loadElements; the lists are final and only ever appended to.
     */
    Page page;
    int id;
    int parentId;
    int type;
    String name;
    String description;
    String info;
    String text;
    double x;
    double y;
    double width;
    double height;
    /**
     * 0 or less means no parallax.
     */
    int parallaxIntensity;
    boolean loopingAudio;
    boolean backgroundAudio;
    boolean autoPlay;
    int groupIndex;
    final List<ImageAsset> assets = new ArrayList<>();
    final List<LinkItem> links = new ArrayList<>();
    final List<AnimationTimeline> timelines = new ArrayList<>();
    final List<Word> words = new ArrayList<>();
    final List<TextBlock> textBlocks = new ArrayList<>();
    final List<AnimationCue> triggers = new ArrayList<>();
    /**
     * Set by whatever shows the element; null until then.
     */
    private View view;

    public Page getPage() {
        return page;
    }

    public int getId() {
        return id;
    }

    /** The id of the element that shows this one, 0 for a top-level element. */
    public int getParentId() {
        return parentId;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The accessibility text; "false" marks a decorative element. */
    public String getDescription() {
        return description;
    }

    /** Type-specific settings (a key, "autoplay", "switch_language:...", ...), or null. */
    public String getInfo() {
        return info;
    }

    /** The text of a read-along element. */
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

    public double getScale() {
        return page.getScale();
    }

    public boolean isParallax() {
        return parallaxIntensity > 0;
    }

    public int getParallaxIntensity() {
        return parallaxIntensity;
    }

    public boolean isLoopingAudio() {
        return loopingAudio;
    }

    public boolean isBackgroundAudio() {
        return backgroundAudio;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /** The group an element belongs to, -1 for none. */
    public int getGroupIndex() {
        return groupIndex;
    }

    public List<ImageAsset> getAssets() {
        return assets;
    }

    public List<LinkItem> getLinks() {
        return links;
    }

    public List<AnimationTimeline> getTimelines() {
        return timelines;
    }

    /** All words, level 0 first, then their sub-words. */
    public Iterable<Word> getWords() {
        return words;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    /**
     * Filled by Page.loadEventTriggers, and empty if that ran before loadElements.
     */
    public Iterable<AnimationCue> getTriggers() {
        return triggers;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
