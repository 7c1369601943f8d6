/*
 * Shows an element's text as one spannable string and reads it aloud in step with its text blocks,
 * with one ClickableWordsSpan on each level-0 word whose start and length match a block.
 * Highlights are ForegroundColorSpans on that string, kept either in blockSpans (at most one per
 * block) or in addedSpans (added by other classes), and updateText pushes each change to the
 * screen. Narration goes through textPlayer and word sounds through wordPlayer. All timing runs as
 * Runnables on one main-looper handler, so stopText cancels every pending highlight and finish
 * task at once. A local broadcast receiver, registered in the constructor and unregistered on
 * detach, starts or stops reading as pages change and autoplay is toggled.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.EventBusHolder;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.ImageAsset;
import com.welbebex.android.qbook.model.PlaybackSettings;
import com.welbebex.android.qbook.model.TextBlock;
import com.welbebex.android.qbook.model.Word;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The read-along text of a type-300 element. Each word carries a ClickableWordsSpan that
 * PageFragment calls on a tap; the narration (the element's audio asset) plays during autoplay
 * with each text block highlighted at its time, or for a dragged range of blocks.
 * Sounds come from the book through the app's content provider.
 */
@SuppressLint("ViewConstructor")
public class PageView extends TextView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * These state values tell the tasks what to do: HIGHLIGHT_END removes a block's highlight, and
     * a reset task with a null block and HIGHLIGHT_END also marks the word sound as finished.
     */
    public static final int HIGHLIGHT_START = 1;
    public static final int HIGHLIGHT_END = 2;

    final PlaybackSettings element;
    /**
     * Holds one span per matched word, in word order; stopPlayback calls resetPlaying on each of
     * them.
     */
    final List<ClickableWordsSpan> wordListeners = new ArrayList<>();
    /**
     * This value is parsed by Color.parseColor on every highlight, after passing through
     * getHighlightColor.
     */
    String highlightColor = "#FF3B30";

    private final int pageNumber;
    private final SpannableString text;
    /**
     * Each highlighted block has exactly one span here, because highlight removes the block's old
     * span before adding a new one.
     */
    private final Map<TextBlock, ForegroundColorSpan> blockSpans = new HashMap<>();
    private final List<ForegroundColorSpan> addedSpans = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver pageReceiver;
    private final String narrationUri;
    private boolean autoPlayOn;

    private MediaPlayer textPlayer = null;
    private MediaPlayer wordPlayer = null;
    private boolean textPlaying = false;
    private boolean wordPlaying = false;
    private boolean autoPlaying = false;
    /**
     * These mark the narration window in milliseconds; a toMillis of -1 means play to the end of
     * the sound.
     */
    private int fromMillis = 0;
    private int toMillis = -1;

    /**
     * The sub-words of the word being spelt and the parent's start offset; highlight tasks with
     * spelling set read both.
     */
    private List<Word> subTextsClickedWord = null;
    private int parentWordStartLocation = 0;

    public PageView(Context context, PlaybackSettings element, boolean hasSection, boolean autoPlayOn) {
        super(context);
        this.element = element;
        this.autoPlayOn = autoPlayOn;
        this.pageNumber = element.getPage().getNumber();

        // The narration is the first asset whose type contains "audio"; when none matches it stays
        // null and playText runs on timings alone.
        String narration = null;
        for (ImageAsset asset : element.getAssets()) {
            if (asset.getType().contains("audio")) {
                narration = assetUri(asset.getId());
                break;
            }
        }
        this.narrationUri = narration;

        String content = element.getText() == null ? "" : element.getText();
        // The section's text shows the page number itself, after the text.
        if (hasSection) {
            // The number goes after the text so block offsets are unchanged; for example "Cat" on
            // page 12 becomes "Cat\n12".
            content = content + "\n" + pageNumber;
        }
        text = new SpannableString(content);

        for (Word word : element.getWords()) {
            // Sub-words (level 1) get no span of their own and are reached through their parent's
            // getSubTexts.
            if (word.level != 0) {
                continue;
            }
            for (TextBlock block : element.getTextBlocks()) {
                // A word gets a span only if some block has the same start and length; the break
                // keeps it to the first such block.
                if (block.getStart() == word.getStart() && block.getLength() == word.getLength()) {
                    ClickableWordsSpan span = new ClickableWordsSpan(block, word);
                    text.setSpan(span, block.getStart(), block.getStart() + block.getLength(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordListeners.add(span);
                    // The text is sized to the word boxes of the page.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) word.getHeight());
                    break;
                }
            }
        }

        int textColor = EventBusHolder.getInstance().isDarkTheme() ? Color.WHITE : Color.BLACK;
        setTextColor(textColor);
        // Word spans draw in the link colour: keep them looking like the rest of the text.
        setLinkTextColor(textColor);
        setBackgroundColor(Color.TRANSPARENT);
        updateText();

        pageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Turning autoplay off stops reading on every page, whatever page it names.
                if ("QBookNotification.action.AutoPlayTurnedOff".equals(intent.getAction())) {
                    PageView.this.autoPlayOn = false;
                    stopPlayback();
                    return;
                }
                // PageChanged and AutoPlayTurnedOn carry the current page and autoplay state.
                // Other pages stop, and this page starts only if autoplay is on and it is not
                // already reading.
                int pageNum = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
                PageView.this.autoPlayOn = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);
                if (pageNum != pageNumber) {
                    stopPlayback();
                } else if (PageView.this.autoPlayOn && !textPlaying) {
                    startPlayback();
                }
            }
        };
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        // The same receiver is registered under three filters; the single unregisterReceiver on
        // detach removes all three.
        broadcaster.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
        broadcaster.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
        broadcaster.registerReceiver(pageReceiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));
    }

    public BookActivity getActivity() {
        // The view must be built with a BookActivity context, or this cast throws
        // ClassCastException.
        return (BookActivity) getContext();
    }

    private String assetUri(int assetId) {
        // The URI is the package name followed by the book's database path and the asset id, so
        // asset 7 ends in "?id=7".
        return "content://" + getContext().getPackageName() + element.getPage().getBook().getDatabasePath()
                + "?id=" + assetId;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The page was built while autoplay ran: it reads itself once it is the page shown.
        if (autoPlayOn && !textPlaying && getActivity().isPlaying() && getActivity().getCurrentPageNumber() == pageNumber) {
            startPlayback();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering first keeps a late broadcast from restarting a view that has left the
        // screen.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pageReceiver);
        release();
    }

    // ---- text and highlights

    public List<TextBlock> getTimings() {
        return element.getTextBlocks();
    }

    public Spannable getSpannableText() {
        return text;
    }

    public void updateText() {
        setText(text, BufferType.SPANNABLE);
    }

    /**
     * Every highlight color passes through this method; here it returns the color unchanged.
     */
    public String getHighlightColor(TextBlock block, String color) {
        return color;
    }

    public void addSpan(ForegroundColorSpan span) {
        addedSpans.add(span);
    }

    /**
     * The returned task removes a span added by another class and redraws; it does nothing to
     * blockSpans.
     */
    public Runnable createSpanRemover(final ForegroundColorSpan span) {
        return new Runnable() {
            @Override
            public void run() {
                text.removeSpan(span);
                addedSpans.remove(span);
                updateText();
            }
        };
    }

    private void highlight(TextBlock block, int start, int end) {
        ForegroundColorSpan old = blockSpans.remove(block);
        if (old != null) {
            text.removeSpan(old);
        }
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(getHighlightColor(block, highlightColor)));
        text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        blockSpans.put(block, span);
    }

    private void unhighlight(TextBlock block) {
        ForegroundColorSpan span = blockSpans.remove(block);
        if (span != null) {
            text.removeSpan(span);
        }
    }

    public void clearHighlights() {
        for (ForegroundColorSpan span : blockSpans.values()) {
            text.removeSpan(span);
        }
        blockSpans.clear();
        for (ForegroundColorSpan span : addedSpans) {
            text.removeSpan(span);
        }
        addedSpans.clear();
        updateText();
    }

    /** Shows the blocks from start to end (by time) as the reader drags over them. */
    public void highlightRange(TextBlock start, TextBlock end) {
        // Only start is checked against the timings. If end lies before start by time, every block
        // loses its highlight.
        if (!getTimings().contains(start)) {
            return;
        }
        for (TextBlock block : getTimings()) {
            // The range is chosen by time, not text offset; with blocks at 0.0, 0.4 and 0.9 s,
            // start 0.4 and end 0.9 light the last two.
            if (block.getTime() >= start.getTime() && block.getTime() <= end.getTime()) {
                highlight(block, block.getStart(), block.getStart() + block.getLength());
            } else {
                unhighlight(block);
            }
        }
        updateText();
    }

    public boolean isSelectionEnabled() {
        return !getTimings().isEmpty();
    }

    /**
     * While a word is spelt, the highlight grows from the word's start through the sub-word being
     * spoken; otherwise the block itself is highlighted.
     */
    public Runnable createHighlightTask(final TextBlock block, final int state, final boolean spelling, final int index) {
        return new Runnable() {
            @Override
            public void run() {
                if (state == HIGHLIGHT_END) {
                    unhighlight(block);
                } else if (spelling && subTextsClickedWord != null && index < subTextsClickedWord.size()) {
                    Word sub = subTextsClickedWord.get(index);
                    highlight(block, parentWordStartLocation, sub.getStart() + sub.getLength());
                } else {
                    highlight(block, block.getStart(), block.getStart() + block.getLength());
                }
                updateText();
            }
        };
    }

    /** Removes the block's highlight, or every highlight when block is null; HIGHLIGHT_END also ends a word's playback. */
    public Runnable createResetTask(final TextBlock block, final int state) {
        return new Runnable() {
            @Override
            public void run() {
                if (block == null) {
                    clearHighlights();
                } else {
                    unhighlight(block);
                    updateText();
                }
                // Only the final reset, the one with no block, ends the word sound's playing
                // state.
                if (block == null && state == HIGHLIGHT_END) {
                    wordPlaying = false;
                }
            }
        };
    }

    public void setSubTextsClickedWord(List<Word> subTexts) {
        this.subTextsClickedWord = subTexts;
    }

    public void setParentWordStartLocation(int start) {
        this.parentWordStartLocation = start;
    }

    // ---- playback

    public boolean isPlaying() {
        return textPlaying || wordPlaying;
    }

    /** Plays a word's (or sub-word's) sound; the listener starts it and highlights the word. */
    public void playWordAsset(MediaPlayer.OnPreparedListener listener, int assetId, boolean stopText) {
        // This stops only the narration; a word already playing is reset below on the same player.
        if (stopText) {
            stopText();
        }
        try {
            if (wordPlayer == null) {
                wordPlayer = new MediaPlayer();
            } else {
                // reset returns the player to its idle state so setDataSource can be called again.
                wordPlayer.reset();
            }
            // The flag is set before preparing so isPlaying is true while the sound loads; a
            // failure below clears it.
            wordPlaying = true;
            wordPlayer.setDataSource(getContext(), Uri.parse(assetUri(assetId)));
            wordPlayer.setOnPreparedListener(listener);
            // Preparation is asynchronous and the listener has to call start itself.
            wordPlayer.prepareAsync();
        } catch (Exception e) {
            wordPlaying = false;
            Log.e("PageView", "Word sound " + assetId + " failed: " + e.getMessage());
        }
    }

    /**
     * Reads the whole text aloud for autoplay; the page is finished when the narration ends. A text
     * without timings (a label such as a section title) is not read.
     */
    public void startPlayback() {
        if (!getTimings().isEmpty()) {
            playText(0, -1, true);
        }
    }

    /** Plays the narration of the dragged blocks; PageFragment highlights them and clears each in time. */
    public void prepareRange(TextBlock start, TextBlock end) {
        if (!getTimings().contains(start)) {
            return;
        }
        // The end is the last block's time plus its duration; a start at 1.2 s and an end at 2.5 s
        // lasting 0.4 s play 1200 to 2900 ms.
        playText(millis(start.getTime()), millis(end.getTime() + end.getDuration()), false);
    }

    private static int millis(double seconds) {
        return (int) Math.round(seconds * 1000.0);
    }

    private void playText(int from, int to, boolean autoPlay) {
        // Any earlier text or word playback and its highlights are cleared before the new reading
        // begins.
        stopPlayback();
        textPlaying = true;
        autoPlaying = autoPlay;
        fromMillis = from;
        toMillis = to;
        if (narrationUri != null) {
            try {
                textPlayer = new MediaPlayer();
                textPlayer.setDataSource(getContext(), Uri.parse(narrationUri));
                textPlayer.setOnPreparedListener(this);
                textPlayer.setOnCompletionListener(this);
                textPlayer.prepareAsync();
                // With a sound, the timeline and the finish are set up in onPrepared once the
                // player is ready.
                return;
            } catch (Exception e) {
                Log.e("PageView", "Narration failed: " + e.getMessage());
                textPlayer.release();
                textPlayer = null;
            }
        }
        // Without a sound the text is still read out by its timings.
        startTimeline();
        int end = to;
        // With no end given, reading lasts until the latest block ends; blocks ending at 1.5 s and
        // 3.2 s with from 0 finish after 3200 ms.
        if (end < 0) {
            end = from;
            for (TextBlock block : getTimings()) {
                end = Math.max(end, millis(block.getTime() + block.getDuration()));
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishText();
            }
        }, end - from);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player seeks before starting so a range begins at its first block; autoplay uses 0.
        mp.seekTo(fromMillis);
        mp.start();
        startTimeline();
        // An open end is finished by onCompletion rather than a timer.
        if (toMillis >= 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishText();
                }
            }, toMillis - fromMillis);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finishText();
    }

    private void startTimeline() {
        // Only autoplay schedules highlights here; range playback leaves them to its caller.
        if (!autoPlaying) {
            return;
        }
        for (TextBlock block : getTimings()) {
            int start = millis(block.getTime()) - fromMillis;
            // Blocks that start before the window are skipped, so the delays are never negative.
            if (start < 0) {
                continue;
            }
            handler.postDelayed(createHighlightTask(block, HIGHLIGHT_START, false, 0), start);
            handler.postDelayed(createResetTask(block, HIGHLIGHT_END), start + millis(block.getDuration()));
        }
    }

    private void finishText() {
        // This is read before stopPlayback, which clears autoPlaying; only an autoplay reading
        // reports the page as finished.
        boolean finishedPage = autoPlaying;
        stopPlayback();
        if (finishedPage) {
            Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
            intent.putExtra("QBookNotification.param.PageNumber", pageNumber);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    private void stopText() {
        // Passing null removes every pending highlight, reset and finish task of this view's
        // handler.
        handler.removeCallbacksAndMessages(null);
        if (textPlayer != null) {
            textPlayer.release();
            textPlayer = null;
        }
        textPlaying = false;
        autoPlaying = false;
    }

    public void stopPlayback() {
        stopText();
        if (wordPlayer != null) {
            // Resetting keeps the word player for reuse; only release frees it.
            wordPlayer.reset();
        }
        wordPlaying = false;
        for (ClickableWordsSpan listener : wordListeners) {
            listener.resetPlaying();
        }
        clearHighlights();
    }

    public void release() {
        stopPlayback();
        // After release a later playWordAsset creates a fresh word player.
        if (wordPlayer != null) {
            wordPlayer.release();
            wordPlayer = null;
        }
    }
}
