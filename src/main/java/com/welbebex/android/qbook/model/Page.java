/*
 * Represents one page: its id, number, name and pixel size. Its content loads through three calls
 * on one open database. loadElements builds every element with its assets, links, timelines, words
 * and text blocks. loadEventTriggers then splits triggers into page-level cues and per-element
 * triggers. loadViewPorts reads named positions. Element and trigger queries keep rows for all
 * languages plus the given one, and every coordinate is multiplied by the book's scale as it is
 * read. The loaded lists are transient, so a deserialized page has none until they are loaded
 * again.
 */
package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welbebex.android.qbook.activities.BookActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A page of the book. Its size is in pixels; its elements, cues and view ports are read from the
 * database in the reader's language when the page loads.
 */
public class Page implements Serializable {
    /**
     * A row applies to every language when filter_id is NULL. Otherwise it applies only when its
     * filter's name equals the language bound to the second "?".
     */
    private static final String IN_LANGUAGE = " (filter_id IS NULL OR filter_id IN (SELECT id FROM filters WHERE name = ?))";

    /**
     * Supplies the scale and, through the assets, the database path. Being Serializable, the whole
     * book is serialized along with each page.
     */
    private final PageSize book;
    private final int id;
    private final int number;
    private final String name;
    private final double width;
    private final double height;
    private transient List<PlaybackSettings> elements;
    private transient List<AnimationCue> animationCues;
    /**
     * Null until loadViewPorts runs.
     */
    public transient List<ViewPort> viewPorts;

    Page(PageSize book, int id, int number, String name, double width, double height) {
        this.book = book;
        this.id = id;
        this.number = number;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public PageSize getBook() {
        return book;
    }

    public int getId() {
        return id;
    }

    /** 1-based. */
    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getScale() {
        return book.getScale();
    }

    /** Empty until {@link #loadElements} ran (and again after the page was deserialized). */
    public List<PlaybackSettings> getElements() {
        // A lazy empty list lets callers, and loadEventTriggers, iterate before loadElements has
        // run.
        if (elements == null) {
            elements = new ArrayList<>();
        }
        return elements;
    }

    /** The cues that play animations while the page is read aloud. */
    public List<AnimationCue> getAnimationCues() {
        // Null until loadEventTriggers runs.
        return animationCues;
    }

    /**
     * Turns each value into its string form for binding, e.g. args(12, "en") gives {"12", "en"}; a
     * null value becomes the text "null".
     */
    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    public void loadElements(SQLiteDatabase db, String language, BookActivity activity) {
        double scale = getScale();
        List<PlaybackSettings> loaded = new ArrayList<>();
        // Ordering by id after sort_order keeps elements with equal sort_order in a fixed order.
        Cursor c = db.rawQuery("SELECT id, parent_id, type, name, description, info, text, x, y, width, height,"
                + " parallax, looping_audio, background_audio, auto_play, group_index"
                + " FROM elements WHERE page_id = ? AND" + IN_LANGUAGE + " ORDER BY sort_order, id",
                args(id, language));
        while (c.moveToNext()) {
            PlaybackSettings ps = new PlaybackSettings();
            ps.page = this;
            ps.id = c.getInt(0);
            ps.parentId = c.getInt(1);
            ps.type = c.getInt(2);
            ps.name = c.getString(3);
            ps.description = c.getString(4);
            ps.info = c.getString(5);
            ps.text = c.getString(6);
            // Coordinates are stored at book size, e.g. x = 100 at scale 1.5 becomes 150 px.
            ps.x = c.getDouble(7) * scale;
            ps.y = c.getDouble(8) * scale;
            ps.width = c.getDouble(9) * scale;
            ps.height = c.getDouble(10) * scale;
            ps.parallaxIntensity = c.getInt(11);
            ps.loopingAudio = c.getInt(12) != 0;
            ps.backgroundAudio = c.getInt(13) != 0;
            ps.autoPlay = c.getInt(14) != 0;
            ps.groupIndex = c.getInt(15);
            loaded.add(ps);
        }
        c.close();

        // The element cursor is closed before this loop, and each element then runs one query per
        // table: assets, links, timelines, words and text blocks.
        for (PlaybackSettings ps : loaded) {
            c = db.rawQuery("SELECT " + ImageAsset.COLUMNS + " FROM element_assets ea, assets a"
                    + " WHERE ea.element_id = ? AND a.id = ea.asset_id ORDER BY ea.sort_order", args(ps.id));
            while (c.moveToNext()) {
                // ImageAsset.read takes the scale and database path from the book, so the asset's
                // bitmap can be read later without this database.
                ps.assets.add(ImageAsset.read(c, book));
            }
            c.close();

            c = db.rawQuery("SELECT command FROM links WHERE element_id = ? ORDER BY sort_order", args(ps.id));
            while (c.moveToNext()) {
                LinkItem link = new LinkItem();
                link.command = c.getString(0);
                ps.links.add(link);
            }
            c.close();

            c = db.rawQuery("SELECT auto_play, looping, loop_delay, frame_interval, hold_last_frame"
                    + " FROM timelines WHERE element_id = ?", args(ps.id));
            // Every timeline row is kept, in query order.
            while (c.moveToNext()) {
                AnimationTimeline timeline = new AnimationTimeline();
                timeline.autoPlay = c.getInt(0) != 0;
                timeline.looping = c.getInt(1) != 0;
                timeline.loopDelay = c.getDouble(2);
                timeline.frameInterval = c.getDouble(3);
                timeline.holdingLastFrame = c.getInt(4) != 0;
                ps.timelines.add(timeline);
            }
            c.close();

            // level-0 words come first, so a sub-word always finds its word
            Map<Integer, Word> words = new HashMap<>();
            c = db.rawQuery("SELECT id, parent_id, text, x, y, width, height, start, length, asset_id"
                    + " FROM words WHERE element_id = ? ORDER BY parent_id > 0, sort_order, id", args(ps.id));
            while (c.moveToNext()) {
                Word word = new Word();
                word.element = ps;
                word.id = c.getInt(0);
                word.text = c.getString(2);
                word.x = c.getDouble(3) * scale;
                word.y = c.getDouble(4) * scale;
                word.width = c.getDouble(5) * scale;
                word.height = c.getDouble(6) * scale;
                word.start = c.getInt(7);
                word.length = c.getInt(8);
                word.assetId = c.getInt(9);
                // With no earlier word matching parent_id, the word keeps its default level and
                // joins no subTexts list, but still goes into the element's flat list.
                Word parent = words.get(c.getInt(1));
                if (parent != null) {
                    // Each level adds one to its parent's, e.g. a sub-word of a sub-word of a top
                    // word gets 0 + 1 + 1 = 2.
                    word.level = parent.level + 1;
                    parent.subTexts.add(word);
                }
                words.put(word.id, word);
                ps.words.add(word);
            }
            c.close();

            c = db.rawQuery("SELECT name, command, start, length, time, duration FROM text_blocks"
                    + " WHERE element_id = ? ORDER BY time", args(ps.id));
            while (c.moveToNext()) {
                TextBlock block = new TextBlock();
                block.name = c.getString(0);
                block.command = c.getString(1);
                block.start = c.getInt(2);
                block.length = c.getInt(3);
                block.time = c.getDouble(4);
                block.duration = c.getDouble(5);
                ps.textBlocks.add(block);
            }
            c.close();
        }
        // Assigned only after all children are read, so getElements shows the earlier list until
        // loading completes.
        elements = loaded;
    }

    /**
     * Reads the page's cues (triggers without an element) and hands each element its own
     * triggers. Call after {@link #loadElements}.
     */
    public void loadEventTriggers(SQLiteDatabase db, String language, BookActivity activity) {
        List<AnimationCue> cues = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT element_id, target, time, on_load, enabled FROM event_triggers"
                + " WHERE page_id = ? AND" + IN_LANGUAGE + " ORDER BY time, id", args(id, language));
        while (c.moveToNext()) {
            AnimationCue cue = new AnimationCue();
            cue.target = c.getString(1);
            cue.time = c.getInt(2);
            cue.onLoad = c.getInt(3) != 0;
            cue.enabled = c.getInt(4) != 0;
            // A NULL element_id makes a page-level cue. Otherwise the trigger is added to every
            // loaded element with that id, and it is dropped when none matches, e.g. when elements
            // were not loaded or were filtered out by language.
            if (c.isNull(0)) {
                cues.add(cue);
            } else {
                for (PlaybackSettings ps : getElements()) {
                    if (ps.id == c.getInt(0)) {
                        ps.triggers.add(cue);
                    }
                }
            }
        }
        c.close();
        animationCues = cues;
    }

    public void loadViewPorts(SQLiteDatabase db, String language, BookActivity activity) {
        List<ViewPort> ports = new ArrayList<>();
        // View ports are not filtered by language and come in id order.
        Cursor c = db.rawQuery("SELECT name, x, y FROM view_ports WHERE page_id = ? ORDER BY id", args(id));
        while (c.moveToNext()) {
            ViewPort port = new ViewPort();
            port.name = c.getString(0);
            port.x = c.getDouble(1) * getScale();
            port.y = c.getDouble(2) * getScale();
            ports.add(port);
        }
        c.close();
        viewPorts = ports;
    }
}
