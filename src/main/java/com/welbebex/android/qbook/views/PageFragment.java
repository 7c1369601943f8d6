package com.welbebex.android.qbook.views;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.welbebex.android.qbook.EventBusHolder;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.DrawerController;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.model.AnimationCue;
import com.welbebex.android.qbook.model.ImageAsset;
import com.welbebex.android.qbook.model.LinkItem;
import com.welbebex.android.qbook.model.Page;
import com.welbebex.android.qbook.model.PageSize;
import com.welbebex.android.qbook.model.PlaybackSettings;
import com.welbebex.android.qbook.model.Section;
import com.welbebex.android.qbook.model.TextBlock;
import com.welbebex.android.qbook.model.ViewPort;
import com.welbebex.android.qbook.model.Word;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PageFragment extends Fragment implements View.OnTouchListener {
    /**
     * Static, so one listener is shared by every page fragment; each fragment runs it whenever its
     * receiver gets a PageChanged broadcast, so with several pages alive it runs once per
     * fragment.
     */
    public static Runnable pageListener;
    /**
     * Element whose links include the "capture" command; when a page has several, the last one
     * loaded is kept here and used as the view to hide and show again around the screenshot.
     */
    public PlaybackSettings captureElement;
    /**
     * Link view of the element carrying the "record_audio" command, the last one when there are
     * several; its click opens the recording popup built from this fragment.
     */
    public ClickableLinkView recordAudioView;
    private PlayerView playerView;
    private FrameLayout fullscreenButton;
    private RelativeLayout playerContainer;
    /**
     * Window index and position of the inline ExoPlayer, captured in openFullScreenVideo and
     * passed as extras so full-screen playback can continue from the same point.
     */
    private int resumeWindow;
    private long resumePosition;
    /**
     * Recreated on every loadElements pass; runPendingActions clicks each button whose command
     * equals anchorId, so an on-load trigger can open a command element by itself.
     */
    private List<CommandButton> commandButtons;
    private List<ClickableLinkView> clickableLinks;
    /**
     * Audio of the most recently selected command button; hideElement stops it, so hiding a group
     * also silences the sound that was started with it.
     */
    private AudioView activeAudio;
    private SimpleExoPlayer exoPlayer;
    private PlaybackSettings videoElement;
    private VideoView videoView;
    private VideoExpandAnimator videoExpander;
    /**
     * Size of the minimise button, set only in newInstance as page scale × 60 and × 62, rounded; a
     * scale of 1.5 gives 90 × 93.
     */
    private int videoWidth;
    private int videoHeight;
    private Page page = null;
    /**
     * Audio element flagged as background or autoplay; when several exist, the last one attached
     * wins. It follows page visibility through setMenuVisibility, onPause and onResume.
     */
    private AudioView backgroundAudio = null;
    /**
     * Last value passed to setMenuVisibility, read as "this page is on screen" when deciding
     * whether to start background audio or hand the video to the activity during loading.
     */
    private boolean menuVisible = false;
    private BroadcastReceiver pageReceiver = null;
    /**
     * Kept in step with the autoplay broadcasts and passed to each new PageView and AutoPlayView
     * so they are built in the current autoplay mode.
     */
    private boolean autoPlayOn = false;
    /**
     * Filled on the UI thread inside the posted add for each text element, so code still running
     * on the loader thread must look at pendingPageViews instead.
     */
    private final ArrayList<PageView> pageViews = new ArrayList<>();
    private final ArrayList<AssetAnimationView> animations = new ArrayList<>();
    /**
     * Views that also act as click listeners. They are hit-tested against the touch point and
     * clicked directly in onTouch, so a tap reaches them through contentLayer's touch listener.
     */
    private final ArrayList<View.OnClickListener> touchTargets = new ArrayList<>();
    /**
     * Filled synchronously on the loader thread, so the timing check after the element loop sees
     * every text view even before the posted adds have run.
     */
    private final ArrayList<PageView> pendingPageViews = new ArrayList<>();
    private final ArrayList<EditText> textInputs = new ArrayList<>();
    FrameLayout contentLayer = null;
    public LockableScrollView scrollContainer = null;
    Context appContext = null;
    private CommandButton lastClicked = null;
    /**
     * Page size fitted to the screen in onCreateView; when the page's own size differs from it,
     * the vertical scroll view is left scrollable.
     */
    int pageWidth = 0;
    int pageHeight = 0;
    private Handler mainHandler = null;
    /**
     * Snapshot shown over the page by showOverlay while a load runs; loadElements removes the
     * overlay and drops the bitmap after a load that was not cancelled.
     */
    private Bitmap overlayBitmap = null;
    private ImageView overlayView = null;
    public MediaSource mediaSource = null;
    /**
     * Pixels added on every side of a word's box, used both for hit-testing in findWordAt and for
     * the tap areas laid out for level-0 words.
     */
    private int hitPadding = 5;
    /**
     * Start and end words of the current drag; together with startBlock and endBlock they form the
     * selection that touchEnded turns into highlights and then resets to null.
     */
    private Word startWord = null;
    private Word endWord = null;
    private HorizontalScrollView horizontalScroll = null;
    final Handler handler = new Handler();
    Map<String, EditText> textInputsByKey = new HashMap<>();
    TextBlock startBlock = null;
    TextBlock endBlock = null;
    /**
     * Set when an on-load "start_after" trigger finds a viewport named "start"; runPendingActions
     * then scrolls both scroll views to these coordinates.
     */
    private boolean hasStartAnchor = false;
    private double startAnchorX = 0.0;
    private double startAnchorY = 0.0;
    /**
     * File name for the shared screenshot, taken from the part of the capture element's info
     * before the first ';'.
     */
    public String captureTarget = "";
    public String recordTarget = "";
    /**
     * When true, shareImage hides the capture element's own view while drawing the screenshot, so
     * the button does not appear in the picture.
     */
    public boolean hideSelf = false;
    /**
     * Set at the end of every loadElements call, cancelled or not; runPendingActions defers its
     * work until this is true.
     */
    private boolean loaded = false;
    private boolean cancelled = false;
    /**
     * Read by both isLoaded and isPageReady; true only after a loadElements pass whose element
     * loop was not cancelled.
     */
    private boolean loadComplete = false;
    /**
     * When true, every onResume throws away the current views and loads the page again from the
     * database.
     */
    private boolean reloadOnResume = true;
    /**
     * Set when runPendingActions is called before loading has finished; loadElements then replays
     * it one second after it ends.
     */
    private boolean scrollPending = false;
    /**
     * Target name of an on-load trigger; runPendingActions clicks every command button and link
     * whose name matches it. Reset to empty at the start of each loadElements.
     */
    private String anchorId = "";
    /**
     * Non-null while a load thread runs; loadPage ignores further requests until the thread clears
     * it in its finally block.
     */
    private Thread loadThread = null;

    /**
     * The page is stored both on the instance and as a Serializable argument; onCreate reads it
     * back from the arguments, so a fragment recreated by the system still finds its page. The
     * minimise button size is derived here from the page scale.
     */
    public static PageFragment newInstance(Page page, BookActivity activity) {
        PageFragment fragment = new PageFragment();

        fragment.page = page;
        Bundle args = new Bundle();
        args.putSerializable("Page", page);

        fragment.setArguments(args);
        fragment.videoWidth = (int) Math.round(page.getScale() * 60.0);
        fragment.videoHeight = (int) Math.round(page.getScale() * 62.0);
        return fragment;
    }

    /**
     * Starts FullScreenVideoActivity with the video file name and the inline player's current
     * window and position. The fullscreen button's listener pauses the inline player just before
     * calling this, so both players never run at once.
     */
    private void openFullScreenVideo(String filename, PlayerView playerView)
    {
        Intent fullScreen = new Intent(getActivity(), FullScreenVideoActivity.class);
        fullScreen.putExtra("VideoFile", filename);

        // The window index and position of the tapped player are saved before starting the
        // activity, so full-screen playback resumes where it stopped. A negative position is
        // clamped to 0.
        resumeWindow = playerView.getPlayer().getCurrentWindowIndex();
        resumePosition = Math.max(0L, playerView.getPlayer().getCurrentPosition());

        fullScreen.putExtra("VideoFile", filename);
        fullScreen.putExtra("mResumeWindow", resumeWindow);
        fullScreen.putExtra("mResumePosition", resumePosition);

        startActivity(fullScreen);
    }

    /**
     * Only animations not flagged as autoplay are stopped; autoplay ones keep running. Called when
     * autoplay starts on this page, just before the cues are scheduled again from time zero.
     */
    private void stopAnimations() {
        for (AssetAnimationView animation : animations) {
            if (!animation.isAutoPlay()) {
                animation.stopPlayback();
            }
        }
    }

    /**
     * commit writes synchronously, so the value is stored before the listener returns;
     * loadTextbox, clearTextbox and resetTextbox use the same "Textbox-" prefix, so ids must match
     * exactly, e.g. id "name" is stored as "Textbox-name".
     */
    private void saveTextbox(String id, String value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Textbox-" + id, value);
        editor.commit();
    }

    /**
     * Restores the stored text into the box and returns it, or "" when nothing was saved. On focus
     * loss or the Done action a non-empty text is saved under a non-empty id and the box is then
     * enabled or disabled according to staysEnabled; empty text or an empty id saves nothing and
     * leaves the box as it is.
     */
    private String bindTextbox(EditText textBox, String id, boolean staysEnabled)
    {

        textBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!textBox.getText().toString().equals("") && !id.equals("")) {
                        saveTextbox(id, textBox.getText().toString());
                        textBox.setEnabled(staysEnabled);
                    }
                }
            }
        });

        textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!textBox.getText().toString().equals("") && !id.equals("")) {
                        saveTextbox(id, textBox.getText().toString());
                        textBox.setEnabled(staysEnabled);
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // of it still runs after the value is saved.
                return false;
            }
        });

        String txt = loadTextbox(id);
        // Setting the restored text does not go through the listeners above, which react only to
        // focus changes and editor actions, so restoring never saves or locks the box.
        textBox.setText(txt);

        return txt;
    }

    /**
     * Starts only the first animation whose identifier equals the cue target; later animations
     * with the same identifier are not started by that cue.
     */
    private void playAnimation(String identifier) {
        for (final AssetAnimationView animation : animations) {
            if (animation.getIdentifier().equals(identifier)) {
                Log.d("Anim", "Animation: " + identifier + "started");
                animation.startPlayback();
                break;
            }
        }
    }

    /**
     * Stops playback in every attached text view; also exposed as a Runnable through
     * stopAudioTextViewsRunnable so the activity can post it.
     */
    private void stopAudioTextViews() {
        Log.i("PageFragment", "stopAudioTextViewsPlayback()");

        for (PageView pageView : pageViews) {
            pageView.stopPlayback();
        }
    }

    /**
     * Moves every child of el (elements whose parent id equals el's id) to the parent's position
     * plus its own offset, shows or hides it, and raises it above the other views. For a child at
     * (10, 20) under a parent at (100, 200) the child's margins become left 110 and top 220.
     */
    private void positionElement(PlaybackSettings el, boolean show) {
        String tag = "APP_I";

        for (PlaybackSettings ps : page.getElements()) {
            Log.i(tag, ps.getParentId() + "-" + el.getId());
            if (ps.getParentId() == el.getId()) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ps.getView().getLayoutParams();
                params.topMargin = (int) (ps.getY() + el.getY());
                params.leftMargin = (int) (ps.getX() + el.getX());
                ps.getView().setLayoutParams(params);
                int visible = (show ? View.VISIBLE : View.INVISIBLE);

                ps.getView().setVisibility(visible);
                ps.getView().bringToFront();
            }
        }
    }

    /**
     * Removes only the stored value for id; the EditText itself is left as it is, which
     * resetTextbox takes care of.
     */
    private void clearTextbox(String id)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("Textbox-" + id);
        editor.commit();
    }

    /**
     * Linear search of the page's elements; returns the first element with the id, or null when
     * none has it, which callers must check.
     */
    private PlaybackSettings findElementById(int id)
    {
        for (PlaybackSettings ps: page.getElements())
        {
            if (ps.getId() == id)
                return ps;
        }

        return null;
    }

    /**
     * Returns "" for an id that was never saved or has been cleared, which bindTextbox and the
     * switch treat as "no value".
     */
    private String loadTextbox(String id)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getString("Textbox-" + id, "");
    }

    /**
     * Writes the bitmap as PNG under the app's external files directory in "images/", creating the
     * folder when needed, and returns a content Uri from the FileProvider so other apps can read
     * the file. The quality 90 has no effect for PNG, which is lossless. On any failure the
     * message is shown as a toast and null is returned.
     */
    private Uri saveBitmapToUri(Bitmap bitmap, String fileName) {
        Context context = getContext();
        Uri uri = null;
        String path = context.getExternalFilesDir(null).getAbsolutePath() + "/images/";

        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();

        try {
            File file = new File(dir, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            uri = FileProvider.getUriForFile(getActivity(), "com.welbebex.android.qbook.TKW0001.provider", file);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return uri;
    }

    /**
     * Builds the recording file name from the current language preference, falling back to the
     * default language, and the element id: language "en" and element 12 give
     * "recording_en_capture_12.mp3". updateRecordingButtons checks for the same name.
     */
    final String recordingFileName(int elementId)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        String defaultLangId = EventBusHolder.getInstance().getDefaultLanguage();
        String langId = preferences.getString("Main.CurrentLanguage", defaultLangId);
        return "recording_" + langId + "_capture_" + elementId + ".mp3";
    }

    // Hit-tests the words of all text views that are not playing, using the padded word bounds
    private Word findWordAt(int x, int y) {
        for (PageView pageView : pageViews) {
            if (pageView.isPlaying()) {
                continue;
            }
            for (Word word : pageView.element.getWords()) {
                int left = (int) word.getX() - hitPadding;
                int top = (int) word.getY() - hitPadding;
                int width = (int) (word.getWidth() + hitPadding * 2);
                int height = (int) (word.getHeight() + hitPadding * 2);
                // Left and top edges are exclusive, right and bottom inclusive. A word at x 100
                // with width 40 and padding 5 covers 95 < x ≤ 145.
                if (x > left && x <= left + width && y > top && y <= top + height) {
                    return word;
                }
            }
        }
        return null;
    }

    /**
     * A word maps to the timing block in its own element with exactly the same start and length; a
     * word without such a block returns null and cannot start a drag selection.
     */
    private TextBlock findTextBlock(Word word) {
        for (TextBlock block : word.getElement().getTextBlocks()) {
            if (block.getStart() == word.getStart() && block.getLength() == word.getLength()) {
                return block;
            }
        }
        return null;
    }

    /**
     * Clicks every word span whose block id equals the word's id, across all text views, so the
     * same id present in two views fires both.
     */
    private void performWordClick(Word word) {
        for (PageView pageView : pageViews) {
            for (ClickableWordsSpan listener : pageView.wordListeners) {
                if (listener.wordBlock != null && listener.wordBlock.getId() == word.getId()) {
                    listener.onClick(pageView);
                }
            }
        }
    }

    /**
     * Same placement as positionElement for the children of el, but without raising them; it also
     * stops the active command audio and clears the last clicked button's selected flag so that
     * button selects again on its next click. Used when a command button is deselected and by
     * "hide sibling" links.
     */
    private void hideElement(PlaybackSettings el, boolean show) {
        String tag = "APP_I";

        for (PlaybackSettings ps : page.getElements()) {
            Log.i(tag, ps.getParentId() + "-" + el.getId());
            if (ps.getParentId() == el.getId()) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ps.getView().getLayoutParams();
                params.topMargin = (int) (ps.getY() + el.getY());
                params.leftMargin = (int) (ps.getX() + el.getX());
                ps.getView().setLayoutParams(params);
                int visible = (show ? View.VISIBLE : View.INVISIBLE);
                ps.getView().setVisibility(visible);
            }
        }

        if (activeAudio != null) {
            activeAudio.stop();
        }

        if (lastClicked != null) {
            lastClicked.selected = false;
        }
    }

    /**
     * Does nothing while the activity reports touch as locked. Only down, move and up are passed
     * on; other actions such as cancel are ignored, leaving any selection state in place until the
     * next release.
     */
    private void handleTouch(View v, MotionEvent event, boolean clicked) {
        if (((BookActivity) getActivity()).isTouchLocked()) {
            return;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchStarted((int) event.getX(), (int) event.getY());
        } else if (action == MotionEvent.ACTION_MOVE) {
            touchMoved((int) event.getX(), (int) event.getY());
        } else if (action == MotionEvent.ACTION_UP) {
            touchEnded((int) event.getX(), (int) event.getY(), clicked);
        }
    }

    /**
     * A new press clears highlights in idle text views, stops all text playback and broadcasts
     * TextBlockFinishedPlaying with this page number. It then records the word under the finger;
     * only when that word has a timing block are the pager and vertical scrolling locked for a
     * selectable text view, so dragging selects words instead of scrolling.
     */
    private void touchStarted(int x, int y) {
        for (PageView pageView : pageViews) {
            if (!pageView.isPlaying()) {
                pageView.clearHighlights();
            }
        }
        stopAudioTextViews();
        Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
        intent.putExtra("QBookNotification.param.PageNumber", page.getNumber());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        Word word = findWordAt(x, y);
        startWord = word;
        if (word == null) {
            return;
        }
        endWord = null;
        if ((startBlock = findTextBlock(word)) != null) {
            for (PageView pageView : pageViews) {
                if (pageView.isSelectionEnabled()) {
                    ((BookActivity) getActivity()).viewPager.setIsScrollEnabled(false);
                    scrollContainer.setScrollingEnabled(false);
                }
            }
        }
    }

    private void touchMoved(int x, int y) {
        Word word = findWordAt(x, y);
        if (word == null) {
            return;
        }
        TextBlock block = findTextBlock(word);
        if (block == null) {
            return;
        }
        // The range only grows forward in time: with the end at 3.2 s, moving onto a word timed at
        // 2.0 s is ignored.
        if (endBlock != null && block.getTime() < endBlock.getTime()) {
            return;
        }
        // If the press started off any word, the first word reached while moving becomes the
        // start; otherwise any different word becomes the end.
        Word first = startWord;
        if (first == null) {
            startWord = word;
            startBlock = block;
        } else if (first != word) {
            endWord = word;
            endBlock = block;
        }
        Word start = startWord;
        if (start != null) {
            Word end = endWord;
            // Highlights are redrawn on each move only once start and end are different words.
            if (end != null && start != end) {
                for (PageView pageView : pageViews) {
                    pageView.highlightRange(startBlock, endBlock);
                }
            }
        }
    }

    /**
     * Releasing always unlocks the pager; vertical scrolling comes back only if the page's size
     * differs from the fitted size. A UserTappedOnScreen broadcast is sent only when the press did
     * not start on a word and no tap target took the touch.
     */
    private void touchEnded(int x, int y, boolean clicked) {
        ((BookActivity) getActivity()).viewPager.setIsScrollEnabled(true);
        scrollContainer.setScrollingEnabled(pageSizeDiffersFromFit());
        if (startWord == null && !clicked) {
            Intent intent = new Intent("QBookNotification.action.UserTappedOnScreen");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        Word word = findWordAt(x, y);
        TextBlock block;
        if (word != null) {
            block = findTextBlock(word);
        } else {
            block = null;
        }
        // The release point extends the range when its block is later than the current end, or
        // when there is no end yet.
        if (block != null && word != null && (endBlock == null || block.getTime() > endBlock.getTime())) {
            endWord = word;
            endBlock = block;
        }
        Word first = startWord;
        if (first != null) {
            Word last = endWord;
            // A range needs the start word's timing; without it the release is a tap on that word.
            if (first != last && last != null && startBlock != null) {
                for (PageView pageView : pageViews) {
                    List<TextBlock> timings = pageView.getTimings();
                    // Every text view goes through prepareRange, span creation and updateText,
                    // including views with no timing inside the range.
                    pageView.prepareRange(startBlock, endBlock);
                    Spannable spannableText = pageView.getSpannableText();
                    for (TextBlock timing : timings) {
                        if (timing.getTime() >= startBlock.getTime() && timing.getTime() <= endBlock.getTime()) {
                            ForegroundColorSpan span = new ForegroundColorSpan(
                                    Color.parseColor(pageView.getHighlightColor(timing, pageView.highlightColor)));
                            pageView.addSpan(span);
                            spannableText.setSpan(span, timing.getStart(), timing.getStart() + timing.getLength(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // Each highlighted block gets a span that is removed after its offset
                            // from the start block plus its own duration: start 2.0 s and a block
                            // at 3.5 s lasting 0.4 s give (1.5 + 0.4) × 1000 = 1900 ms.
                            mainHandler.postDelayed(pageView.createSpanRemover(span),
                                    (int) Math.round((timing.getTime() - startBlock.getTime() + timing.getDuration()) * 1000.0));
                        }
                    }
                    pageView.updateText();
                }
                Log.d("PageFragment", "First word: " + startWord.getText() + ", last: " + endWord.getText());
            } else {
                // A release on the start word, or with no end word, counts as a tap on the start
                // word and is handed to its word spans.
                Log.i("PageFragment", "Clicked: " + startWord.getText());
                performWordClick(startWord);
            }
        }
        // Selection state is cleared on every release so the next press starts with nothing
        // selected.
        startBlock = null;
        startWord = null;
        endBlock = null;
        endWord = null;
    }

    /**
     * Compares the page's own size, truncated to ints, with the fitted pageWidth and pageHeight;
     * onCreateView and touchEnded allow vertical scrolling only when they differ.
     */
    private boolean pageSizeDiffersFromFit() {
        return (int) page.getWidth() != pageWidth || (int) page.getHeight() != pageHeight;
    }

    /**
     * Builds one view per element on the calling thread, which is the loader thread when started
     * from loadPage. Each view is attached by a post to mainHandler, so views appear in the order
     * of the posts and state filled by those posts is not ready when this method returns. Calling
     * it again rebuilds the command button and link lists and clears anchorId.
     */
    protected void loadElements() {
        commandButtons = new ArrayList<>();
        clickableLinks = new ArrayList<>();
        anchorId = "";

        // Sections are indexed by page number minus one, so page numbers start at 1; a missing
        // section throws, which the caller in loadPage catches and logs.
        Section section = page.getBook().getSections().get(page.getNumber() - 1);

        Log.d("PageFragment", "Loading elements for page: " + getPage().getNumber());

        // Only a page with elements gets views; a page with none whose id is -1 goes to
        // showPlaceholder instead.
        if (page.getElements().size() > 0) {

            // Debug mode adds a text with the screen size in pixels and the density bucket name
            // across the top of the page.
            if (EventBusHolder.getInstance().isDebugMode()) {
                final TextView noticeText = new TextView(contentLayer.getContext());

                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

                String folderName = "";

                if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW)
                    folderName += "ldpi";
                else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
                    folderName += "mdpi";
                else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
                    folderName += "hdpi";
                else if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
                    folderName += "xhdpi";
                else if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH)
                    folderName += "xxhdpi";
                else
                    folderName += "default";

                noticeText.setText("Screen Resolution: " +
                        metrics.widthPixels + "x" +
                        metrics.heightPixels + "\n" +
                        "Dpi folder:" + folderName);
                noticeText.setGravity(Gravity.RIGHT);
                noticeText.setTextColor(Color.BLACK);

                final FrameLayout.LayoutParams noticeText_param = new FrameLayout.LayoutParams(
                        metrics.widthPixels, 150);

                // Views may only be attached on the UI thread, so each attach is posted. Every
                // addView with index 0 puts the new view behind everything already in
                // contentLayer, so elements attached later lie under earlier ones.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentLayer.addView(noticeText, 0, noticeText_param);
                    }
                });
            }

            boolean readyForPlayback = true;
            boolean hasSection = false;

            // Each element is built inside its own try, so a failing element is logged and skipped
            // while the rest of the page still loads.
            for (final PlaybackSettings ps : page.getElements()) {
                try {
                    Log.i("APP_I", "Loading " + ps.getName() + " ...");

                    // Cancellation is checked before each element; breaking out leaves
                    // readyForPlayback false, so the page is not marked complete and the overlay
                    // stays.
                    if (isCancelled()) {
                        readyForPlayback = false;
                        Log.i("APP_D",  "Cancelled.");
                        break;
                    }
                    int width = (int) ps.getWidth();
                    int height = 0;

                    DisplayMetrics dm = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int screenHeigh = dm.heightPixels;

                    // An element reaching past the page bottom is stretched to the screen bottom
                    // when the screen is taller than the page, otherwise cut at the page bottom.
                    // With page height 1000, y 900 and height 200 it becomes 300 on a 1200-pixel
                    // screen (1200 − 900) and 100 on a 900-pixel screen.
                    if (ps.getHeight() + ps.getY() > page.getHeight() && screenHeigh > page.getHeight())
                        height = (int) page.getHeight() + (screenHeigh - (int) page.getHeight()) - (int) ps.getY();
                    else if (ps.getHeight() + ps.getY() > page.getHeight())
                        height = (int) page.getHeight() - (int) ps.getY();
                    else
                        height = (int) ps.getHeight();

                    final FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
                            width, height);

                    imageParams.leftMargin = (int) ps.getX();
                    imageParams.topMargin = (int) ps.getY();
                    // rightMargin is set to the element's right edge, x plus width.
                    imageParams.rightMargin = (int) (ps.getX() + imageParams.width);

                    Log.i("PageFragment", "View " + ps.getName() + " created: " + "(" + imageParams.leftMargin + ", " + imageParams.topMargin + ")");

                    // Type 1 is a still image, drawn with a parallax effect of the element's
                    // intensity when the element asks for one.
                    if (ps.getType() == 1) {
                        ImageAsset photoAsset = ps.getAssets().get(0);

                        ImageAssetView photo;

                        if (ps.isParallax()) {
                            ParallaxLayout parallax = new ParallaxLayout(contentLayer.getContext(), photoAsset);
                            photo = parallax;
                            parallax.setParallaxIntensity(ps.getParallaxIntensity());
                        } else {
                            photo = new ImageAssetView(contentLayer.getContext(), photoAsset);
                        }

                        ps.setView(photo);

                        // A description of "false", in any letter case, removes the view from
                        // accessibility; any other text becomes its content description. Several
                        // element types below follow the same rule.
                        if ((ps.getDescription().toLowerCase().equals("false"))) {
                            photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        } else {
                            photo.setContentDescription(ps.getDescription());
                        }

                        // child elements start outside the page until their parent shows them
                        if (ps.getParentId() > 0) {
                            imageParams.leftMargin = (int) (ps.getScale() * 1024.0);
                        }

                        final ImageAssetView finalPhoto = photo;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(finalPhoto, 0, imageParams);
                            }
                        });
                    }

                    // Type 502 is a toggle button that shows its child elements. Assets are sorted
                    // by type: the last asset whose type contains "audio" is its sound, and images
                    // tagged "normal" and "selected" give its two looks, which are used only when
                    // both exist.
                    if (ps.getType() == 502) {
                        ImageAsset normalAsset = null;
                        ImageAsset selectedAsset = null;
                        ImageAsset audioAsset = null;
                        boolean hasAudio = false;
                        boolean hasImages = false;

                        for (ImageAsset imageAsset : ps.getAssets()) {
                            if (imageAsset.getType().contains("audio")) {
                                hasAudio = true;
                                audioAsset = imageAsset;
                            }
                            if (imageAsset.getType().contains("image")) {
                                if (imageAsset.getAddInfo().equals("normal")) {
                                    normalAsset = imageAsset;
                                }
                                if (imageAsset.getAddInfo().equals("selected")) {
                                    selectedAsset = imageAsset;
                                }
                            }
                        }

                        ImageAssetView buttonImage = null;
                        if (normalAsset != null && selectedAsset != null) {
                            hasImages = true;
                            buttonImage = new ImageAssetView(
                                    contentLayer.getContext(), normalAsset, selectedAsset);
                        }

                        final AudioView audioView = new AudioView(contentLayer.getContext(), ps);
                        int audioDelay = 0;

                        if (hasAudio && audioAsset != null) {
                            // The asset delay is in seconds and becomes milliseconds here: 1.5
                            // gives 1500.
                            audioDelay = (int) (audioAsset.getDelay() * 1000.0);
                        }

                        Log.d("Happy", "Element Type : " + ps.getType() + "  " + ps.getId());

                        final CommandButton commandButton = new CommandButton(contentLayer.getContext());
                        commandButtons.add(commandButton);

                        commandButton.setBackgroundColor(Color.TRANSPARENT);
                        commandButton.command = ps.getName();

                        final boolean hasButtonImages = hasImages;
                        final ImageAssetView finalButtonImage = buttonImage;
                        final int delayLoad = audioDelay;
                        final boolean playsAudio = hasAudio;

                        // Each tap flips selected. Selecting shows the children at the button's
                        // offset and plays the sound; when the audio delay is above zero, a click
                        // of the same view is also scheduled after that delay, which deselects
                        // again and hides the children, so the group closes by itself. Deselecting
                        // cancels that pending click, stops the sound and hides the children.
                        commandButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                lastClicked = commandButton;
                                commandButton.selected = !commandButton.selected;

                                if (hasButtonImages && finalButtonImage != null) {
                                    finalButtonImage.toggleBackground();
                                }

                                if (commandButton.selected) {
                                    if (delayLoad > 0) {
                                        commandButton.action = new Runnable() {
                                            @Override
                                            public void run() {
                                                v.callOnClick();
                                            }
                                        };
                                        // Posted to handler, which is the same Handler that
                                        // AutoPlayTurnedOff clears, so turning autoplay off also
                                        // drops a pending auto-close.
                                        handler.postDelayed(commandButton.action, delayLoad);
                                    }
                                    positionElement(ps, true);

                                    if (playsAudio) {
                                        audioView.play();
                                        activeAudio = audioView;
                                    }
                                } else {
                                    handler.removeCallbacks(commandButton.action);

                                    if (playsAudio) {
                                        audioView.stop();
                                    }

                                    Log.d("Happy", "********************** coming in click  for false...2nd time");
                                    hideElement(ps, false);
                                }
                            }
                        });
                        ps.setView(commandButton);

                        commandButton.setContentDescription(ps.getDescription());

                        commandButton.setLayoutParams(imageParams);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The state image is attached first, so the button inserted after
                                // it at index 0 ends up behind it.
                                if (hasButtonImages) {
                                    contentLayer.addView(finalButtonImage, 0, imageParams);
                                }

                                contentLayer.addView(commandButton, 0, imageParams);
                            }
                        });
                    }

                    // Type 200 is an inline ExoPlayer video from the app's assets, placed in a
                    // RelativeLayout that fills the element's bounds.
                    if (ps.getType() == 200) {
                        mediaSource = null;

                        playerView = new PlayerView(contentLayer.getContext());
                        final PlayerView elementPlayerView = playerView;

                        try {
                            playerContainer = new RelativeLayout(contentLayer.getContext());
                            RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            playerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                            final ImageAsset imageAsset = ps.getAssets().get(0);
                            final String videoFile = imageAsset.getFileName();

                            final SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(contentLayer.getContext());
                            exoPlayer = player;

                            FrameLayout controlView = (PlaybackControlView) playerView.findViewById(R.id.exo_controller);

                            // The fullscreen button is looked up inside the player's control view;
                            // if the layout lacks it, the exception is caught below and the
                            // container is still attached, without the player view.
                            fullscreenButton = (FrameLayout) controlView.findViewById(R.id.exo_fullscreen_button);

                            // Tapping fullscreen pauses the inline player, opens the full-screen
                            // activity, and leaves the player, its view and a seek callback on the
                            // application object so the other activity can use them.
                            fullscreenButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    player.setPlayWhenReady(false);
                                    openFullScreenVideo(videoFile, elementPlayerView);

                                    ((EventBusHolder) getActivity().getApplication()).playerView = elementPlayerView;
                                    ((EventBusHolder) getActivity().getApplication()).player = player;
                                    ((EventBusHolder) getActivity().getApplication()).playbackStore = player::seekTo;
                                }
                            });

                            // The player must be bound and prepared on the UI thread, so both
                            // steps are handed to runOnUiThread while this thread carries on.
                            getActivity().runOnUiThread(() -> elementPlayerView.setPlayer(player));

                            playerView.setLayoutParams(playerParams);
                            playerContainer.addView(playerView);

                            // The loader thread has no Looper. The player factory and data source
                            // may need one; a second video on the page finds it prepared.
                            if (Looper.myLooper() == null) {
                                Looper.prepare();
                            }

                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                                    contentLayer.getContext(), Util.getUserAgent(
                                    contentLayer.getContext(),
                                    "MPI0001"));

                            String assetUri = "asset:///" + imageAsset.getFileName().toLowerCase(Locale.ROOT);
                            final MediaSource source = new ProgressiveMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(Uri.parse(assetUri));

                            getActivity().runOnUiThread(() -> player.prepare(source));
                        } catch (Exception e) {
                            Log.d("Here:", e.getMessage());
                            e.printStackTrace();
                        }

                        // The container is attached even when setting up the player failed
                        // part-way.
                        final RelativeLayout elementPlayerContainer = playerContainer;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(elementPlayerContainer, 0, imageParams);

                                if (ps.getDescription().toLowerCase().equals("false")) {
                                    contentLayer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                } else {
                                    contentLayer.setContentDescription(ps.getDescription());
                                }
                            }
                        });
                    }

                    // Type 5001 is a language or menu button. The first link whose command is an
                    // integer no greater than the last filter index switches to that filter's
                    // language; when no link matches, the full or simple menu opens instead.
                    if (ps.getType() == 5001)
                    {
                        Log.i("APP_I", "Button " + (int) ps.getWidth() + ", " + (int) ps.getHeight());
                        final Button btn = new Button(contentLayer.getContext());
                        btn.setBackgroundColor(Color.TRANSPARENT);
                        final PlaybackSettings _ps = ps;
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean itemFound = false;

                                for (LinkItem li : _ps.getLinks()) {
                                    String filterID = li.getCommand();
                                    ArrayList<DrawerController.FilterItem> filters =
                                            ((BookActivity) getActivity()).getFilterItems();
                                    int filterIndex = -1;
                                    boolean valid = false;

                                    try {
                                        filterIndex = Integer.parseInt(filterID);
                                        valid = true;
                                    } catch (NumberFormatException e) {
                                    }

                                    // only if the filterID is a number
                                    if (valid && filterIndex <= (filters.size() - 1)) {
                                        DrawerController.FilterItem fitem = filters.get(filterIndex);
                                        ((BookActivity) getActivity()).switchLanguage(fitem.getTitle());
                                        itemFound = true;
                                        break;
                                    }
                                }

                                if (!itemFound) {
                                    if (!EventBusHolder.getInstance().isSimpleMenu())
                                        ((BookActivity) getActivity()).showMainMenu();
                                    else
                                        ((BookActivity) getActivity()).showSimpleMenu();
                                }
                            }
                        });

                        ps.setView(btn);
                        btn.setContentDescription(ps.getDescription());

                        final Button _btn = btn;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(_btn, 0, imageParams);
                            }
                        });
                    }

                    // Types 33 and 34 become a VideoView placed with the element's own layout
                    // parameters.
                    if (ps.getType() == 33 || ps.getType() == 34) {
                        Log.d("Here:","Element Type *************************************:");
                        final FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                                this.videoWidth, this.videoHeight);

                        if (ps.getType() == 201) {
                            if (ps.getInfo().equals("min_button;top;right")) {
                                videoParams.leftMargin = (int) ps.getX() + imageParams.width - this.videoWidth - 1;
                                videoParams.topMargin = (int) ps.getY() + 1;
                            } else if (ps.getInfo().equals("min_button;top;left")) {
                                videoParams.leftMargin = (int) ps.getX() + 1;
                                videoParams.topMargin = (int) ps.getY() + 1;
                            } else if (ps.getInfo().equals("min_button;bottom;left")) {
                                videoParams.leftMargin = (int) ps.getX() + 1;
                                videoParams.topMargin = (int) ps.getY() + imageParams.height - this.videoHeight - 1;
                            } else if (ps.getInfo().equals("min_button;bottom;right")) {
                                videoParams.leftMargin = (int) ps.getX() + imageParams.width - this.videoWidth - 1;
                                videoParams.topMargin = (int) ps.getY() + imageParams.height - this.videoHeight - 1;
                            }
                        }

                        // In dark theme the video gets a MediaController anchored to it, which is
                        // also handed to the activity.
                        final VideoView videoView = new VideoView(contentLayer.getContext());

                        if (EventBusHolder.getInstance().isDarkTheme()) {
                            MediaController mediaController =
                                    new MediaController(getActivity());
                            mediaController.setAnchorView(videoView);
                            mediaController.requestFocus();
                            videoView.setMediaController(mediaController);
                            ((BookActivity) getActivity()).mediaController = mediaController;
                        }

                        if (ps.getType() == 200)
                        {
                            final Button videoButton = new Button(contentLayer.getContext());
                            Log.d("Here:","Element Type *************************************:");
                            videoButton.setText("RRRRRRRR");
                            videoButton.setBackgroundColor(Color.TRANSPARENT);

                            videoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v){
                                    if (!EventBusHolder.getInstance().isSimpleMenu()) {
                                        ((BookActivity) getActivity()).showMainMenu();
                                    } else {
                                        ((BookActivity) getActivity()).showSimpleMenu();
                                    }
                                }
                            });

                            ps.setView(videoButton);

                            if ((ps.getDescription().toLowerCase().equals("false"))) {
                                videoButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            } else {
                                videoButton.setContentDescription(ps.getDescription());
                            }

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    contentLayer.addView(videoButton, 0, imageParams);
                                }
                            });

                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    Intent intent = new Intent("QBookNotification.action.VideoPlayerCompleted");
                                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                                }
                            });
                        }

                        // The last video element on the page becomes videoElement and videoView,
                        // which the activity reads through the getters.
                        ps.setView(videoView);
                        videoView.setContentDescription(ps.getDescription());
                        videoElement = ps;
                        this.videoView = videoView;

                        // If the page is already on screen, the activity gets the video, its
                        // element and the expander straight away instead of waiting for the end of
                        // the load.
                        if (menuVisible) {
                            ((BookActivity) getActivity()).setVideoView(this.videoView);
                            ((BookActivity) getActivity()).setVideoElement(videoElement);
                            ((BookActivity) getActivity()).setVideoExpander(videoExpander);
                        }

                        final Button minButton = new Button(contentLayer.getContext());

                        if (ps.getType() == 201) {
                            minButton.setBackgroundColor(Color.TRANSPARENT);
                            minButton.setBackgroundResource(R.drawable.sign_language_minimise_button);

                            minButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((BookActivity) getActivity()).minimizeVideo(minButton);
                                }
                            });
                        }
                        final FrameLayout.LayoutParams _params = imageParams;
                        final PlaybackSettings _ps = ps;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(videoView, _params);

                                if (_ps.getType() == 201)
                                {
                                    contentLayer.addView(minButton, videoParams);

                                    videoExpander = new VideoExpandAnimator();
                                    videoExpander.setTarget(PageFragment.this.videoView, videoElement.getInfo());
                                }
                            }
                        });
                    }

                    // Type 100 is audio. Ordinary audio becomes a tap target; background or
                    // autoplay audio becomes backgroundAudio instead and starts at once if the
                    // page is already shown.
                    if (ps.getType() == 100) {
                        final AudioView audioView = new AudioView(contentLayer.getContext(), ps);
                        ps.setView(audioView);

                        final AudioView _audioView = audioView;

                        if ((ps.getDescription().toLowerCase().equals("false"))) {
                            audioView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        } else {
                            audioView.setContentDescription(ps.getDescription());
                        }

                        if (EventBusHolder.getInstance().isDebugMode()) {
                            GradientDrawable border = new GradientDrawable();
                            border.setStroke(1, Color.BLACK);
                            // setBackgroundDrawable is used below API 16, where setBackground does
                            // not exist.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                audioView.setBackgroundDrawable(border);
                            } else {
                                audioView.setBackground(border);
                            }
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(_audioView, 0, imageParams);

                                if (!ps.isBackgroundAudio() && !ps.isAutoPlay()) {
                                    // Tap audio is never clicked by the view system here; onTouch
                                    // hit-tests it on release and calls its listener.
                                    touchTargets.add(_audioView);
                                } else {
                                    backgroundAudio = _audioView;

                                    if (menuVisible)
                                        backgroundAudio.play();
                                }
                            }
                        });
                    }

                    // Type 2 is an animation; it is recorded in animations when attached, and only
                    // non-looping animations also become tap targets.
                    if (ps.getType() == 2) {
                        if (ps.getId() == 752 && page.getId() == 744) {
                            Log.i("APP_I", "stop here");
                        }

                        AssetAnimationView animView = new AssetAnimationView(
                                contentLayer.getContext(), ps, 0.0);

                        ps.setView(animView);
                        animView.setContentDescription(ps.getDescription());

                        final AssetAnimationView _animView = animView;

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(_animView, 0, imageParams);
                                animations.add(_animView);

                                if (!_animView.isLooping())
                                    touchTargets.add(_animView);
                            }
                        });
                    }

                    // Type 300 is read-along text. For each top-level word (level 0) an empty
                    // ImageView is laid over its padded box, outlined only in debug mode.
                    if (ps.getType() == 300) {
                        for (Word word : ps.getWords()) {
                            if (word.level == 0) {
                                try {
                                    ImageView imageView = new ImageView(contentLayer.getContext());

                                    // A word 40 × 20 with padding 5 gets a 50 × 30 box placed at
                                    // (x − 5, y − 5).
                                    int adjWidth = (int) (word.getWidth() + hitPadding * 2);
                                    int adjHeight = (int) (word.getHeight() + hitPadding * 2);

                                    final FrameLayout.LayoutParams _imageParams =
                                            new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(
                                                    adjWidth, adjHeight));

                                    _imageParams.leftMargin = (int) word.getX() - hitPadding;
                                    _imageParams.topMargin = (int) word.getY() - hitPadding;

                                    if (EventBusHolder.getInstance().isDebugMode()) {
                                        GradientDrawable border = new GradientDrawable();
                                        border.setStroke(1, Color.BLACK);
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            imageView.setBackgroundDrawable(border);
                                        } else {
                                            imageView.setBackground(border);
                                        }
                                    }

                                    final ImageView _imageView = imageView;

                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            contentLayer.addView(_imageView, 0, _imageParams);
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.d("PageFragment", "Error loading subtexts: " + e.getMessage());
                                }
                            }
                        }

                        PageView textView;
                        // When this element is the page's section element, the text view is built
                        // in section mode and no page number view is added later.
                        if (section != null && section.getElementId() == ps.getId()) {
                            textView = new PageView(contentLayer.getContext(), ps, true, autoPlayOn);
                            hasSection = true;
                        } else {
                            textView = new PageView(contentLayer.getContext(), ps, false, autoPlayOn);
                        }
                        // Recorded here on the loader thread so the timing check after the loop
                        // can see it before the posted add runs.
                        pendingPageViews.add(textView);
                        ps.setView(textView);


                        textView.setPadding(0, 0, 0, 0);
                        textView.setIncludeFontPadding(false);

                        // This scales the shared imageParams object, with which the text view is
                        // added.
                        imageParams.width = (int) (imageParams.width * EventBusHolder.getInstance().getWidthScale());
                        // A height of 300 with a height scale of 0.9 becomes 270; width and
                        // margins scale the same way, the right margin with the left scale.
                        imageParams.height = (int) (imageParams.height * EventBusHolder.getInstance().getHeightScale());
                        imageParams.topMargin = (int) (imageParams.topMargin * EventBusHolder.getInstance().getTopScale());
                        imageParams.leftMargin = (int) (imageParams.leftMargin * EventBusHolder.getInstance().getLeftScale());
                        imageParams.rightMargin = (int) (imageParams.rightMargin * EventBusHolder.getInstance().getLeftScale());

                        final PageView _textView = textView;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(_textView, 0, imageParams);
                                pageViews.add(_textView);
                            }
                        });
                    }

                    // Type 400 is a scroll link, and only its first trigger decides how it
                    // behaves. The trigger's enabled flag sets visibility, but a "start_after"
                    // target or any on-load trigger hides the link.
                    if (ps.getType() == 400) {
                        boolean visible;
                        String target;
                        Iterator<AnimationCue> triggers;

                        if (ps.getTriggers() != null && (triggers = ps.getTriggers().iterator()).hasNext()) {
                            AnimationCue trigger = triggers.next();
                            visible = trigger.enabled;
                            target = trigger.getTarget();

                            if (trigger.getTarget().equals("start_after")) {
                                visible = false;
                            }

                            // An on-load trigger with any other target stores that target in
                            // anchorId for runPendingActions to click.
                            if (trigger.isOnLoad() && !trigger.getTarget().equals("start_after")) {
                                anchorId = trigger.getTarget();
                                visible = false;
                            }

                            // An on-load "start_after" trigger records the viewport named "start"
                            // as the point to scroll to after loading.
                            if (trigger.isOnLoad() && trigger.getTarget().equals("start_after")) {
                                for (ViewPort viewPort : page.viewPorts) {
                                    if (viewPort.getName().equals("start")) {
                                        hasStartAnchor = true;
                                        startAnchorX = viewPort.getX();
                                        startAnchorY = viewPort.getY();
                                    }
                                }
                            }
                        } else {
                            target = "";
                            visible = false;
                        }

                        // continue skips the rest of this iteration, including the child
                        // visibility step after the try.
                        if (!visible) {
                            continue;
                        }

                        final ClickableLinkView scrollLink = new ClickableLinkView(contentLayer.getContext(), ps);
                        ps.setView(scrollLink);
                        scrollLink.setContentDescription(ps.getDescription());

                        // The link scrolls the vertical view to the y of the viewport named by the
                        // target, and is attached only when such a viewport exists.
                        boolean found = false;
                        if (page.viewPorts != null) {
                            for (ViewPort viewPort : page.viewPorts) {
                                if (viewPort.getName().equals(target)) {
                                    final double scrollY = viewPort.getY();
                                    scrollLink.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            scrollContainer.scrollTo(0, (int) scrollY);
                                        }
                                    });
                                    found = true;
                                    break;
                                }
                            }
                        }

                        if (found) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (scrollLink != null) {
                                        contentLayer.addView(scrollLink, 0, imageParams);
                                    }
                                }
                            });
                        }
                    }

                    // Type 50001 with info starting "textview" is a multi-line text box built on
                    // the UI thread; its value is stored under the element's info and it stays
                    // editable after saving.
                    if (ps.getType() == 50001 && (ps.getInfo() != null && ps.getInfo().startsWith("textview"))) {
                        final FrameLayout.LayoutParams textParams = imageParams;
                        final PlaybackSettings _ps = ps;
                        Activity activity = getActivity();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EditText editText = new EditText(getActivity());
                                editText.setLayoutParams(textParams);
                                editText.setSingleLine(false);
                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                editText.setSingleLine(false);
                                editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                                editText.setGravity(Gravity.TOP | Gravity.LEFT);
                                bindTextbox(editText, _ps.getInfo(), true);

                                contentLayer.addView(editText, 0, textParams);
                            }
                        });
                    }

                    // Type 50001 with info starting "switch" is a toggle whose state is stored as
                    // "checked" or "notchecked" under the info. The listener is set before the
                    // saved state is applied, so restoring a checked state writes the same value
                    // back.
                    if (ps.getType() == 50001 && (ps.getInfo() != null && ps.getInfo().startsWith("switch"))) {
                        final android.widget.Switch myToggleButton = new android.widget.Switch(getActivity());
                        // The thumb animates when the state changes: it is set on the UI thread.
                        final boolean switchOn = "checked".equals(loadTextbox(ps.getInfo()));
                        final PlaybackSettings _ps = ps;
                        myToggleButton.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(android.widget.CompoundButton button, boolean isChecked) {
                                saveTextbox(_ps.getInfo(), isChecked ? "checked" : "notchecked");
                            }
                        });

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                myToggleButton.setChecked(switchOn);
                                contentLayer.addView(myToggleButton, 0, imageParams);
                            }
                        });
                    }

                    // Picture Card
                    if (ps.getType() == 10) {
                        final ImageView photo = new ImageView(getActivity());

                        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        ps.setView(photo);
                        final ImageView _photo = photo;

                        Log.i("PageFragment", "Element Type: " + ps.getType());

                        BookActivity activity = ((BookActivity) getActivity());

                        String uid = page.getId() + "=" + ps.getInfo();

                        activity.registerPictureView(uid, photo);
                        activity.loadPicture(uid);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(_photo, 0, imageParams);

                                if (ps.getDescription().toLowerCase().equals("false")) {
                                    contentLayer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                } else {
                                    contentLayer.setContentDescription(ps.getDescription());
                                }
                            }
                        });
                    }

                    //get access photo link for photoCard
                    if (ps.getType() == 500
                            && (ps.getInfo() != null && ps.getInfo().equals("access_photo"))
                    ) {
                        final ClickableLinkView photo = new ClickableLinkView(getActivity(), ps);
                        ps.setView(photo);

                        if ((ps.getDescription().toLowerCase().equals("false"))) {
                            photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        } else {
                            photo.setContentDescription(ps.getDescription());
                        }

                        Log.i("PageFragment", "Element Type: " + ps.getType());

                        final View _photo = photo;
                        final BookActivity activity = ((BookActivity) getActivity());
                        final LinkItem lnk = ps.getLinks().get(0);

                        photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BookActivity.pendingPhotoElementId = ps.getId();
                                BookActivity.pendingPhotoKey = page.getId() + "=" + lnk.getCommand();
                                activity.selectPhotoElement(ps.getId());
                                activity.openPhotoPicker();
                            }
                        });

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                contentLayer.addView(_photo, 0, imageParams);
                            }
                        });
                    } else if (ps.getType() == 600) {
                        // Type 600 is a one-line text input, built on the main looper because the
                        // loader thread cannot create it there.
                        Log.i("APP_I", "Debug" + (int) ps.getWidth() + ", " + (int) ps.getHeight());
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EditText editText = new EditText(appContext);
                                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                                editText.setGravity(Gravity.CENTER);
                                editText.setTypeface(null, Typeface.BOLD);
                                editText.setTextSize(12.0F);
                                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                                editText.setTextColor(Color.BLACK);
                                editText.setPadding(0, 0, 0, 0);
                                editText.setIncludeFontPadding(false);
                                editText.setHint(ps.getDescription());
                                // The description is set as hint text in a transparent colour, so
                                // it is not visible on the page.
                                editText.setHintTextColor(Color.TRANSPARENT);
                                textInputs.add(editText);

                                String key = (ps.getLinks().size() > 0
                                        ? ps.getLinks().get(0).getCommand()
                                        : "").replace("input://textbox/", "");
                                textInputsByKey.put(key, editText);

                                // A box that already has saved text stays locked. bindTextbox is
                                // called with staysEnabled set to false, so the box also locks once a
                                // value is committed.
                                if (!bindTextbox(editText, key, false).equals("")) {
                                    editText.setEnabled(false);
                                } else {
                                    editText.setEnabled(true);
                                }

                                contentLayer.addView(editText, 0, imageParams);

                                if (ps.getDescription().toLowerCase().equals("false")) {
                                    contentLayer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                } else {
                                    contentLayer.setContentDescription(ps.getDescription());
                                }
                                Log.d("Test", "");
                            }
                        });
                    } else if (ps.getType() == 505) {
                        // Type 505 is a link whose first command "open menu" clicks the activity's
                        // menu button; any other command makes the click do nothing.
                        final ClickableLinkView menuLink = new ClickableLinkView(contentLayer.getContext(), ps);
                        final BookActivity activity = (BookActivity) getActivity();
                        final LinkItem lnk = ps.getLinks().get(0);
                        ps.setView(menuLink);
                        menuLink.setContentDescription(ps.getDescription());

                        menuLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if ("open menu".equals(lnk.getCommand())) {
                                    activity.menuButton.callOnClick();
                                }
                            }
                        });

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (menuLink != null) {
                                    contentLayer.addView(menuLink, 0, imageParams);
                                }
                            }
                        });
                    } else if (ps.getType() != 500) {
                        Log.w("PageFragment", "Unkown Element Type: " + ps.getType());
                    } else {
                        if (ps.getId() == 10044) {
                            Log.i("APP_D", "Debug.");
                        }

                        // Type 500 without "access_photo": a header image is built from the first
                        // asset when the element has assets and its info is not "show_image", and
                        // a transparent link view takes the clicks.
                        ImageAssetView imageView = null;

                        if (ps.getAssets() != null && ps.getAssets().size() > 0
                                && ps.getInfo() != null && !ps.getInfo().equals("show_image")) {
                            for (int i = 0; i < ps.getAssets().size(); i++) {
                                Log.d("Cheez:", "At : " + i + "is " + ps.getAssets().get(i).getId());
                            }

                            ImageAsset headerAsset = ps.getAssets().get(0);
                            imageView = new ImageAssetView(contentLayer.getContext(), headerAsset);
                            ps.setView(imageView);
                            if ((ps.getDescription().toLowerCase().equals("false"))) {
                                imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            } else {
                                imageView.setContentDescription(ps.getDescription());
                            }
                        }
                        Log.i("PageFragment", "Element Type: " + ps.getType());
                        final ClickableLinkView clickableLinkView = new ClickableLinkView(contentLayer.getContext(), ps);

                        // When a header image exists it stays the element's view; otherwise the
                        // link view becomes it.
                        if (imageView == null) {
                            ps.setView(clickableLinkView);
                            if ((ps.getDescription().toLowerCase().equals("false"))) {
                                clickableLinkView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            } else {
                                clickableLinkView.setContentDescription(ps.getDescription());
                            }
                        }

                        boolean isPlayNew = false;
                        boolean isWebLink = false;
                        boolean isPdf = false;
                        boolean isPageLink = false;
                        int targetPage = 0;
                        boolean hideSibling = false;
                        boolean isCaptureScreen = false;
                        boolean isRecordAudio = false;

                        // Info "bookmark" makes the link go to page 1.
                        if (ps.getInfo() != null && ps.getInfo().equals("bookmark"))
                        {
                            targetPage = 1;
                            isPageLink = true;
                        }

                        String url = "";
                        String videoCmd = "";
                        String pdfPage = "";
                        String pdfUrl = "";

                        try {
                            // Each link's command is tested against every kind below, so one
                            // element can set several flags at once.
                            for (final LinkItem li : ps.getLinks()) {
                                String command = li.getCommand();

                                if (command != null && command.equals("capture")) {
                                    isCaptureScreen = true;
                                }

                                if (command != null && command.equals("record_audio")) {
                                    isRecordAudio = true;
                                }

                                // This matches commands of the form "play;<x>;<key>". The key is
                                // looked up in the book's assets by addInfo, and the
                                // last match wins.
                                if (command != null && command.toLowerCase().startsWith("play") && !command.equals("play")) {
                                    isPlayNew = true;

                                    // "play;a;b" splits into three parts, so the asset key is "b";
                                    // a command with fewer than three parts sets isPlayNew but
                                    // leaves videoCmd empty.
                                    String[] cmd = command.split(";");

                                    if (cmd.length > 2) {
                                        String cmdKey = cmd[2];

                                        for (ImageAsset ia : ((BookActivity) getActivity()).getBook().getAssets()) {
                                            Log.i("PageFragment", "AssetAddInfo: " + ia.getAddInfo() + " / " + cmdKey);
                                            if (ia.getAddInfo().equals(cmdKey)) {
                                                videoCmd = ia.getFileName();
                                            }
                                        }
                                    }
                                }

                                if (command != null && command.toLowerCase().equals("hide sibling")) {
                                    hideSibling = true;
                                }

                                // A positive integer command makes a page link to that page
                                // number.
                                try {
                                    targetPage = Integer.parseInt(command);

                                    if (targetPage > 0) {
                                        isPageLink = true;
                                    }
                                } catch (NumberFormatException ex) {
                                }

                                try {
                                    new URL(command);
                                    isWebLink = true;
                                    url = command;
                                } catch (Exception ex) {
                                }

                                // A non-web command containing ".pdf" with info holding ';' opens
                                // a PDF asset; the page number is the second part of the info, so
                                // "x;3" gives page "3".
                                if (!isWebLink && command != null && ps.getInfo() != null
                                        && command.toLowerCase().contains(".pdf") && ps.getInfo().contains(";")) {
                                    isPdf = true;
                                    pdfUrl = command;
                                    String[] cmd = ps.getInfo().split(";");

                                    if (cmd.length > 0) {
                                        pdfPage = cmd[1];
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Log.i("APP_I", "load command failed: " + ex.getMessage());
                        }

                        // Info "shot.png;hide_self" sets captureTarget to "shot.png" and hideSelf
                        // to true. These are fragment fields, so a later capture element
                        // overwrites them.
                        if (isCaptureScreen && ps.getInfo() != null) {
                            String[] cmd = ps.getInfo().split(";");
                            captureTarget = cmd[0];

                            if (cmd.length > 1 && cmd[1].equals("hide_self")) {
                                hideSelf = true;
                            }
                        }

                        // The record target is the part of the info after the first ';'.
                        if (isRecordAudio && ps.getInfo() != null) {
                            String[] cmd = ps.getInfo().split(";");

                            if (cmd.length > 1) {
                                recordTarget = cmd[1];
                            }
                        }

                        // Each setOnClickListener call below replaces the previous one, so when
                        // several kinds apply the last matching block wins: a page link overrides
                        // a PDF, and a capture or record command overrides everything before it.
                        if (isWebLink && !isPageLink) {
                            final String _url = url;

                            clickableLinkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // A failure to open the link, for instance with no app to
                                        // handle it, is ignored.
                                        Intent intentUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
                                        getActivity().startActivity(intentUrl);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        } else if (isPdf) {
                            // The stored page is one-based and converted to zero-based, so "3"
                            // opens index 2; a non-numeric page throws here and the element's
                            // catch skips it.
                            final int pageNum = Integer.parseInt(pdfPage) - 1;
                            final String pdfAsset = pdfUrl;
                            clickableLinkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The PDF opens in a title-less dialog stretched to the whole
                                    // window, fitted to width with page snapping and fling; the
                                    // close icon dismisses it.
                                    final Dialog pdfDialog = new Dialog(getContext());
                                    pdfDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                    pdfDialog.setContentView(R.layout.pdf_dialog);

                                    ImageView close = (ImageView) pdfDialog.findViewById(R.id.button_close);
                                    close.setContentDescription("Close");

                                    close.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            pdfDialog.dismiss();
                                        }
                                    });

                                    PDFView.Configurator cfg = ((PDFView) pdfDialog.findViewById(R.id.pdfView))
                                            .fromAsset(pdfAsset);

                                    cfg.defaultPage(pageNum);
                                    cfg.pageFitPolicy(FitPolicy.WIDTH);
                                    cfg.autoSpacing(true);
                                    cfg.pageSnap(true);
                                    cfg.pageFling(true);
                                    cfg.load();

                                    pdfDialog.show();
                                    pdfDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                                }
                            });
                        }

                        if (isPageLink) {
                            final int _targetPage = targetPage;

                            clickableLinkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((BookActivity) getActivity()).goToPage(_targetPage);
                                }
                            });
                        }

                        // Hides the children of this element's parent, including this element, and
                        // stops the active command audio.
                        if (hideSibling) {
                            final PlaybackSettings parent = findElementById(ps.getParentId());

                            if (parent != null) {
                                clickableLinkView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v){
                                        hideElement(parent, false);
                                    }
                                });
                            }
                        }

                        // A "play;<x>;<key>" command opens the matching asset file through the
                        // activity; nothing is set when no asset matched.
                        if (isPlayNew && videoCmd.length() > 0) {
                            final String _cmd = videoCmd;
                            clickableLinkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((BookActivity) getActivity()).playVideo(_cmd);
                                }
                            });
                        }

                        // Info "autoplay" starts the activity's autoplay; info
                        // "switch_language:<id>" below switches to that id.
                        if (ps.getInfo() != null && ps.getInfo().equals("autoplay")) {
                            clickableLinkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((BookActivity) getActivity()).startAutoPlay();
                                }
                            });
                        }

                        if (ps.getInfo() != null && ps.getInfo().startsWith("switch_language:")) {
                            clickableLinkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String languageID = ps.getInfo().replace("switch_language:", "");
                                    ((BookActivity) getActivity()).switchLanguage(languageID);
                                }
                            });
                        }

                        // Clears the stored value under the first link's command as given, with no
                        // prefix removed, and unlocks a text box registered under that key.
                        if (ps.getInfo() != null && ps.getInfo().equals("reset_user_data")) {
                            clickableLinkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    List<LinkItem> list = ps.getLinks();
                                    if (list != null && list.size() > 0) {
                                        resetTextbox(list.get(0).getCommand());

                                        if ((ps.getDescription().toLowerCase().equals("false"))) {
                                            clickableLinkView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                        } else {
                                            clickableLinkView.setContentDescription(ps.getDescription());
                                        }
                                    }
                                }
                            });
                        }

                        // show_image passes the last image asset and the last audio asset, either
                        // of which may be null, to the activity.
                        if (ps.getInfo() != null && ps.getInfo().equals("show_image")
                                && ps.getAssets() != null && ps.getAssets().size() > 0) {
                            ImageAsset image = null, audio = null;

                            for (ImageAsset asset : ps.getAssets()) {
                                if (asset.getType().toLowerCase().contains("audio"))
                                    audio = asset;
                                if (asset.getType().toLowerCase().contains("image"))
                                    image = asset;
                            }

                            final ImageAsset _image = image;
                            final ImageAsset _audio = audio;

                            clickableLinkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((BookActivity) getActivity()).showImage(_image, _audio);
                                }
                            });
                        }

                        if (isCaptureScreen) {
                            captureElement = ps;
                            final PlaybackSettings _ps = ps;
                            clickableLinkView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v){
                                    // The screen is shared only when both storage permissions are
                                    // granted (below API 23 they are granted at install). Otherwise
                                    // request code CAPTURE_PERMISSION_REQUEST is sent to the activity.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                            getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                            getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        shareImage(captureTarget, hideSelf, _ps);
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // The activity receives the result under
                                        // CAPTURE_PERMISSION_REQUEST; the click itself does not
                                        // capture after a grant.
                                        getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, BookActivity.CAPTURE_PERMISSION_REQUEST);
                                    }
                                }
                            });
                        }

                        if (isRecordAudio)
                        {
                            recordAudioView = clickableLinkView;
                            // Recording clicks go to RecordingPopupListener, built with this
                            // fragment and the element.
                            clickableLinkView.setOnClickListener(new RecordingPopupListener(this, ps));
                        }

                        final ImageView _image = imageView;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The header image is posted first, so the link view inserted
                                // after it at index 0 lies behind it; links are recorded in
                                // clickableLinks on the UI thread.
                                if (_image != null) {
                                    contentLayer.addView(_image, 0, imageParams);
                                }
                                if (clickableLinkView != null) {
                                    clickableLinks.add(clickableLinkView);
                                    contentLayer.addView(clickableLinkView, 0, imageParams);
                                }
                            }
                        });
                    }

                    // In dark theme, elements that belong to a group start invisible.
                    if (ps.getGroupIndex() > -1) {
                        View v = ps.getView();

                        boolean isDarkTheme = EventBusHolder.getInstance().isDarkTheme();

                        if (v != null && isDarkTheme) {
                            v.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception ex) {
                    Log.i("APP_I", "Error load content loop. ElementID:  " + ps.getId() + "-" + ps.getName() + " ...");
                }

                // Children of another element start invisible until their parent shows them; this
                // also runs when building the view failed part-way.
                if (ps.getView() != null && ps.getParentId() > 0) {
                    ps.getView().setVisibility(View.INVISIBLE);
                }
            }

            // A page without read-along text gets an AutoPlayView, so that autoplay moves on from it.
            boolean hasTimings = false;
            for (PageView pageView : pendingPageViews) {
                hasTimings |= !pageView.getTimings().isEmpty();
            }
            if (!hasTimings) {
                // addView(view, 0, 0) uses the width-and-height overload, so the AutoPlayView is
                // attached with zero size and covers no part of the page.
                final AutoPlayView autoPlayView = new AutoPlayView(contentLayer.getContext(), page.getNumber(), autoPlayOn);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentLayer.addView(autoPlayView, 0, 0);
                    }
                });
            }

            // The page number is drawn unless a text element was built in section mode.
            if (!hasSection) {
                final PageNumberView numberView = new PageNumberView(appContext, page.getNumber(), true);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentLayer.addView(numberView);
                    }
                });
            }

            // Marked complete only when the loop was not cancelled.
            setLoadComplete(readyForPlayback);

            if (readyForPlayback && overlayView != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        contentLayer.removeView(overlayView);
                        overlayView = null;
                        overlayBitmap = null;
                    }
                });
            }

            // On success the activity gets the video expander, and the first and last pages also
            // report that an edge page has loaded.
            if (readyForPlayback) {
                ((BookActivity) getActivity()).setVideoExpander(videoExpander);
                if (getPage().getNumber() == 1 || getPage().getNumber() == ((BookActivity) getActivity()).getPageCount()) {
                    ((BookActivity) getActivity()).onEdgePageLoaded();
                }
            }

            loadThread = null;
        } else if (getPage().getId() == -1) { // no elements
            showPlaceholder();
            Log.d("Debug", "OMG OMG WE FOUND THE PLACE");
        }

        loaded = true;

        // A runPendingActions call made before loading ended is replayed one second after the
        // load, giving the posted views time to be attached.
        if (scrollPending) {
            scrollPending = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runPendingActions();
                }
            }, 1000L);
        }
    }

    protected void showPlaceholder() {
        if (getPage().getId() == -1) {
            PageSize bookPage = page.getBook();
            int adjWidth = (int) Math.round(bookPage.getWidth() * bookPage.getScale());
            int adjHeight = (int) Math.round(bookPage.getHeight() * bookPage.getScale());

            FrameLayout.LayoutParams placeholderParams = new FrameLayout.LayoutParams(adjWidth, adjHeight);

            placeholderParams.leftMargin = 0;
            placeholderParams.topMargin = 0;
        }
    }

    /**
     * Clears the stored value and, when a box is registered under the key, empties it and enables
     * it again.
     */
    public void resetTextbox(String key) {
        clearTextbox(key);

        EditText editText = textInputsByKey.get(key);

        if (editText != null) {
            editText.setText("");
            editText.setEnabled(true);
        }
    }

    /**
     * Schedules each page cue whose time lies strictly between currentMillis and totalMillis,
     * delayed by its distance from now: current 2000, total 10000 and a cue at 3500 run in 1500
     * ms, while cues at 2000 or 10000 are skipped. AutoPlayTurnedOff cancels them.
     */
    public void scheduleAnimations(int currentMillis, int totalMillis) {
        if (page.getAnimationCues() != null) {
            for (final AnimationCue cue : page.getAnimationCues()) {
                if (cue.getTime() > currentMillis && cue.getTime() < totalMillis) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            playAnimation(cue.getTarget());
                        }
                    }, cue.getTime() - currentMillis);
                }
            }
        }
    }

    /**
     * synchronized because the loader thread reads cancelled while lifecycle callbacks on the UI
     * thread set it.
     */
    public synchronized void setLoadCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setReloadOnResume(boolean reloadOnResume) {
        this.reloadOnResume = reloadOnResume;
    }

    public synchronized void setLoadComplete(boolean loadComplete) {
        this.loadComplete = loadComplete;
    }

    /**
     * Takes effect at the next showOverlay, called from onCreateView, onResume or a rebuild in
     * loadPage.
     */
    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    /**
     * Replaces any existing overlay with an image sized to the book page times its scale, added
     * without an index so it sits on top of the page.
     */
    protected void showOverlay() {
        if (overlayBitmap != null) {
            PageSize bookPage = page.getBook();

            int adjWidth = (int) Math.round(bookPage.getWidth() * bookPage.getScale());
            int adjHeight = (int) Math.round(bookPage.getHeight() * bookPage.getScale());

            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                    adjWidth, adjHeight);

            overlayParams.leftMargin = 0;
            overlayParams.topMargin = 0;

            if (overlayView != null) {
                contentLayer.removeView(overlayView);
                overlayView = null;
            }

            overlayView = new ImageView(appContext);
            overlayView.setImageBitmap(overlayBitmap);

            contentLayer.addView(overlayView, overlayParams);
        }
    }

    /**
     * Hides the capture view if asked, draws contentLayer into a bitmap, saves it and opens a
     * share chooser; the view is made visible right after starting the chooser, whether or not it
     * was hidden. The Uri is null when saving failed.
     */
    public void shareImage(String fileName, boolean hideSelf, PlaybackSettings ps) {
        if (hideSelf)
            ps.getView().setVisibility(View.INVISIBLE);

        Bitmap bmScreen = captureView(contentLayer);
        Uri uriToImage = saveBitmapToUri(bmScreen, fileName);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, page.getName());
        shareIntent.setType("image/png");
        startActivity(Intent.createChooser(shareIntent, "Share Via"));
        ps.getView().setVisibility(View.VISIBLE);
    }

    /**
     * Returns at once while a load runs, and also when the page is already complete and has no
     * type 600 element; in every other case a new load thread is started.
     */
    public void loadPage() {
        // loadThread is cleared when its load ends, however it ends.
        if (loadThread != null) {
            Log.i("APP_I", "Still Loading...Ignore loading signal.");
            return;
        }

        if (isLoaded()) {
            Log.i("APP_I", "Set Can Stop True 1");
            boolean hasTextInput = false;
            ((BookActivity) getActivity()).setPageLoaded(true);
            Log.i("APP_I", "Already loaded...Ignore loading signal.");

            // pages with text inputs are always rebuilt
            for (PlaybackSettings ps : page.getElements()) {
                if (ps.getType() == 600) {
                    contentLayer.removeAllViews();
                    showOverlay();
                    loadComplete = false;
                    cancelled = false;
                    hasTextInput = true;
                }
            }

            if (!hasTextInput) {
                return;
            }
        }

        // Order matters: elements, triggers and viewports are read before loadElements, which uses
        // the triggers and page.viewPorts. A failure in loadElements is caught on its own so the
        // database is still closed.
        Runnable loader = new Runnable() {
            @Override
            public void run() {
                BookActivity activity = (BookActivity) getActivity();
                try {
                    String language = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("Main.CurrentLanguage", EventBusHolder.getInstance().getDefaultLanguage());
                    // Cancellation is reset here, so a stop made before the thread started does
                    // not carry over into this load.
                    setLoadCancelled(false);
                    Log.i("APP_I", "openDatabase started: page number:" + page.getNumber());
                    SQLiteDatabase database = SQLiteDatabase.openDatabase(page.getBook().getDatabasePath(), null,
                            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    Log.i("APP_I", "openDatabase finished: page number:" + page.getNumber());
                    Log.i("APP_I", "loadElements started: page number:" + page.getNumber());

                    if (page.getNumber() == 6) {
                        Log.i("APP_I", "here");
                    }

                    page.loadElements(database, language, activity);
                    Log.i("APP_I", "loadElements finished: page number:" + page.getNumber());
                    Log.i("APP_I", "loadEventTriggers started: page number:" + page.getNumber());
                    page.loadEventTriggers(database, language, activity);
                    Log.i("APP_I", "loadEventTriggers finished: page number:" + page.getNumber());
                    Log.i("APP_I", "loadViewPorts started: page number:" + page.getNumber());
                    page.loadViewPorts(database, language, activity);
                    Log.i("APP_I", "loadViewPorts finished: page number:" + page.getNumber());

                    try {
                        loadElements();
                    } catch (Exception e) {
                        Log.i("APP_I", "loadElementContents failed: pageid:" + page.getId() + " - " + e.getMessage());
                    }

                    database.close();

                    if (activity != null) {
                        activity.setPageLoaded(true);
                    }
                } catch (Exception e) {
                    Log.i("APP_I", "Load crashed re-lloading app: pageid: " + page.getId() + " - " + e.getMessage());
                } finally {
                    // Cleared however the load ends, so a crash does not block later calls to
                    // loadPage.
                    loadThread = null;
                }
            }
        };

        (loadThread = new Thread(loader)).start();
    }

    /**
     * Before loading has ended the request is remembered in scrollPending. Afterwards it clicks
     * every command button and link whose name equals anchorId, then scrolls both scroll views to
     * the start anchor when one was found.
     */
    public void runPendingActions() {
        if (loaded) {
            if (anchorId != "") {
                for (CommandButton button : commandButtons) {
                    if (anchorId.equals(button.command)) {
                        button.callOnClick();
                    }
                }
                for (ClickableLinkView link : clickableLinks) {
                    if (anchorId.equals(link.element.getName())) {
                        link.callOnClick();
                    }
                }
            }

            if (hasStartAnchor && horizontalScroll != null) {
                Log.d("PageFragment",
                        "Scroll:" + scrollContainer.getHeight() + " - " + horizontalScroll.getHeight() + " - " + (int) startAnchorY);
                horizontalScroll.scrollTo((int) startAnchorX, (int) startAnchorY);
                scrollContainer.scrollTo((int) startAnchorX, (int) startAnchorY);
            }
        } else {
            scrollPending = true;
        }
    }

    public Runnable stopAudioTextViewsRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                stopAudioTextViews();
            }
        };
    }

    /**
     * Enables and colours the delete and share buttons when this element's recording exists in
     * "recording/" under the app's external files, and greys and disables them when it does not;
     * when the folder is missing the buttons are left unchanged.
     */
    public void updateRecordingButtons(int elementId, Button deleteButton, Button shareButton) {
        String path = getContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
        File dir = new File(path);
        if (dir.exists()) {
            if (new File(dir, recordingFileName(elementId)).exists()) {
                deleteButton.setEnabled(true);
                shareButton.setEnabled(true);
                deleteButton.setTextColor(Color.parseColor("#ff453c"));
                shareButton.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                deleteButton.setTextColor(Color.parseColor("#939395"));
                shareButton.setTextColor(Color.parseColor("#939395"));
                deleteButton.setEnabled(false);
                shareButton.setEnabled(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MAIN", "onCreate");
        // Reads the page back from the arguments; without arguments page becomes null.
        page = (Page) (getArguments() != null ? getArguments().getSerializable("Page") : null);
        // Created on the thread running onCreate, the main thread, so posts from the loader thread
        // run on the UI thread.
        mainHandler = new Handler();
    }

    public ArrayList<PageView> getPageViews() {
        return pageViews;
    }

    /**
     * Draws the view's background, or white when it has none, and then the view itself into a
     * bitmap of the same size; a view with zero width or height makes createBitmap throw.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(android.graphics.Color.WHITE);
        view.draw(canvas);

        return bitmap;
    }

    public ArrayList<EditText> getTextInputs() {
        return textInputs;
    }

    /**
     * Builds the outer frame, an optional horizontal scroll, the lockable vertical scroll and the
     * transparent content layer at the page's own size, registers the receiver for page and
     * autoplay broadcasts, and shows the overlay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pageWidth = 0;
        pageHeight = 0;

        int orientation = getResources().getConfiguration().orientation;

        // The size is fitted to a 768×1024 page: it is
        // rounded in portrait and truncated in landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageWidth = (int) Math.round(page.getScale() * 768.0);
            pageHeight = (int) Math.round(page.getScale() * 1024.0);
        } else {
            // At scale 1.25 portrait gives 960 × 1280; at scale 0.7 landscape gives 1024 × 0.7 =
            // 716.8 and 768 × 0.7 = 537.6, truncated to 716 × 537.
            pageWidth = (int) (page.getScale() * 1024.0);
            pageHeight = (int) (page.getScale() * 768.0);
        }
        Log.i("APP_I_F", "onCreateView");

        appContext = container.getContext();

        // contentLayer keeps the page's own size; the scroll views show it through a window of the
        // fitted width.
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(
                (int) page.getWidth(), (int) page.getHeight());

        int newHeight = 0;
        // The viewport height is the tallest page in the book, capped at the screen height, so
        // every page shares the same scroll window.
        for (Page p : page.getBook().getPages()) {
            if (newHeight == 0 || p.getHeight() > newHeight) {
                newHeight = (int) p.getHeight();
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (newHeight > metrics.heightPixels) {
            newHeight = metrics.heightPixels;
        }

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(
                pageWidth, newHeight);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scrollParams.gravity = Gravity.CENTER;
        } else {
            scrollParams.gravity = Gravity.CENTER_VERTICAL;
        }

        FrameLayout layout = new FrameLayout(container.getContext());
        // The background is black in dark theme, otherwise white, and a configured colour
        // overrides both; parseColor throws on a string it cannot read.
        if (EventBusHolder.getInstance().isDarkTheme()) {
            layout.setBackgroundColor(Color.BLACK);
        } else {
            layout.setBackgroundColor(Color.WHITE);
        }

        String forcedBg = EventBusHolder.getInstance().getBackgroundColor();

        if (!forcedBg.isEmpty()) {
            layout.setBackgroundColor(Color.parseColor(forcedBg));
        }

        horizontalScroll = new HorizontalScrollView(container.getContext());
        scrollContainer = new LockableScrollView(container.getContext());

        contentLayer = new FrameLayout(container.getContext());
        // onTouch returns true, so contentLayer keeps receiving move and up events after a down
        // that no child took.
        contentLayer.setOnTouchListener(this);

        contentLayer.setBackgroundColor(Color.TRANSPARENT);

        // The horizontal scroll is added only when the page is wider than the fitted width.
        if (page.getWidth() > pageWidth) {
            layout.addView(horizontalScroll, scrollParams);
            horizontalScroll.addView(scrollContainer, scrollParams);
        } else {
            layout.addView(scrollContainer, scrollParams);
        }

        scrollContainer.addView(contentLayer, frame);

        // A page matching the fitted size cannot scroll vertically.
        if (!pageSizeDiffersFromFit()) {
            scrollContainer.setScrollingEnabled(false);
        }

        // Selection state is cleared because the view can be rebuilt while the fragment instance
        // lives on.
        startBlock = null;
        startWord = null;
        endBlock = null;
        endWord = null;

        pageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On a page change the inline player stops unless this page is the current pager
                // item (items are zero-based, page numbers one-based), then the shared static
                // listener runs.
                if (intent.getAction().equals("QBookNotification.action.PageChanged")) {
                    if (((BookActivity) getActivity()).viewPager.getCurrentItem() + 1 != page.getNumber()
                            && exoPlayer != null) {
                        exoPlayer.stop();
                    }
                    Runnable listener = PageFragment.pageListener;
                    if (listener != null)
                        listener.run();
                }

                // Autoplay on: back to the top and scrolling locked.
                if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOn")) {
                    scrollContainer.scrollTo(0, 0);
                    scrollContainer.setScrollingEnabled(false);
                }

                if (intent.getAction().equals("QBookNotification.action.AutoPlayTurnedOff")) {
                    autoPlayOn = false;
                    // Clears every callback on handler, including scheduled cues and delayed
                    // command-button clicks.
                    handler.removeCallbacksAndMessages(null);
                    scrollContainer.setScrollingEnabled(true);
                } else {
                    // Runs for PageChanged and AutoPlayTurnedOn. Missing extras read as 0 and
                    // false, so a broadcast without the autoplay flag turns autoPlayOn off.
                    int pageNum = intent.getIntExtra("QBookNotification.param.PageNumber", 0);

                    autoPlayOn = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);
                    Log.i("PageFragment", "isAutoplay " + autoPlayOn);

                    // When autoplay is on for this page, non-autoplay animations stop and every
                    // cue is scheduled its own time after now, in milliseconds.
                    if (autoPlayOn && pageNum == page.getNumber()) {
                        stopAnimations();

                        if (page.getAnimationCues() != null) {
                            for (final AnimationCue cue : page.getAnimationCues()) {
                                Log.d("AnimDebug", "Animation scheduled: " + cue.getTarget() + " at: " + cue.getTime());

                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        playAnimation(cue.getTarget());
                                    }
                                }, cue.getTime());
                            }
                        }
                    }
                }
            }
        };

        // Registered for three actions; onDestroy unregisters the same receiver.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(container.getContext());
        broadcastManager.registerReceiver(pageReceiver,
                new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));

        broadcastManager.registerReceiver(pageReceiver,
                new IntentFilter("QBookNotification.action.PageChanged"));

        broadcastManager.registerReceiver(pageReceiver,
                new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));

        showOverlay();
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loader loop at its next element before the views are torn down.
        setLoadCancelled(true);
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(pageReceiver);
        pageReceiver = null;

        for (AssetAnimationView anim : animations) {
            anim.stopPlayback();
        }

        for (PageView pageView : pageViews) {
            pageView.release();
        }

        // Removing all views detaches everything built by the last load.
        contentLayer.removeAllViews();
    }

    public PlaybackSettings getVideoElement() {
        return videoElement;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /**
     * Treated as the signal that this page is or is no longer the one shown: background audio
     * starts or stops, and on showing, looping autoplay animations restart.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;
        Log.w("PageFragment", "Page: " + page.getNumber() + " setMenuVisibility " + visible);

        if (backgroundAudio != null) {
            if (visible) {
                backgroundAudio.play();
            } else {
                backgroundAudio.stop();
            }
        }

        // When the page becomes visible again, auto-play looping animations restart. The others
        // only redraw.
        if (animations != null) {
            for (AssetAnimationView anim : animations) {
                if (visible) {
                    if (anim.isLooping() && anim.isAutoPlay()) {
                        anim.startPlayback();
                    } else {
                        anim.invalidate();
                    }
                }
            }
        }
    }

    public VideoExpandAnimator getVideoExpander() {
        return videoExpander;
    }

    public synchronized boolean isPageReady() {
        return loadComplete;
    }

    public Page getPage() {
        return page;
    }

    /**
     * On release the activity is told of the touch unless the simple menu or dark theme is active,
     * every tap target whose bounds strictly contain the point is clicked, and the soft keyboard
     * is hidden. A target at x 100 with width 50 is hit for 100 < x < 150.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        final int action = event.getAction();
        boolean clicked = false;

        if (action == MotionEvent.ACTION_UP) {
            if (!EventBusHolder.getInstance().isSimpleMenu() && !EventBusHolder.getInstance().isDarkTheme()) {
                if (getActivity() instanceof BookActivity) {
                    ((BookActivity) getActivity()).onUserTouch();
                }
            }

            Log.i("PageFragment", "Touch coordinates : " +
                    String.valueOf(event.getX()) + "x" + String.valueOf(event.getY()) + ", View: " + v.getClass().getName());

            for (final View.OnClickListener l : touchTargets) {
                View sv = (View) l;
                if (x > sv.getX() && x < (sv.getWidth() + sv.getX())
                        && y > sv.getY()
                        && y < (sv.getHeight() + sv.getY())) {
                    l.onClick(sv);

                    // clicked stops touchEnded from sending UserTappedOnScreen for a tap that a
                    // target took.
                    clicked = true;
                }
            }

            //hide softkeyboard when click on other part, if textinput is available
            View view = this.getActivity().getCurrentFocus();

            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        handleTouch(v, event, clicked);
        return true;
    }

    public ArrayList<PageView> getPendingPageViews() {
        return this.pendingPageViews;
    }

    /**
     * Stops background audio, tap audio and text playback; animations keep their state.
     */
    @Override
    public void onPause() {
        if (backgroundAudio != null) {
            backgroundAudio.stop();
        }

        for (final View.OnClickListener l : touchTargets) {
            Log.d("QBLP", "Class=" + String.valueOf(l.getClass()));
            if (l instanceof AudioView) {
                ((AudioView) l).stop();
            }
        }

        for (PageView pageView : pageViews) {
            pageView.stopPlayback();
        }

        Log.d("QBLP", "onPausePage...");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a reload only background audio resumes, matching what onPause stopped.
        if (isReloadOnResume()) {
            contentLayer.removeAllViews();
            // The removed views are released on detach; the reload adds new ones (cues and taps
            // must reach those).
            pageViews.clear();
            animations.clear();
            touchTargets.clear();
            showOverlay();
            loadComplete = false;
            cancelled = false;
            loadPage();
            Log.i("APP_I_F", "onResume reload");
        } else {
            if (backgroundAudio != null) {
                backgroundAudio.play();
            }
            Log.i("APP_I_F", "onResume no reload " + isLoaded() + ", " + isCancelled());
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public boolean isReloadOnResume() {
        return reloadOnResume;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("APP_I_F", "onStart");
    }

    /**
     * Returns loadComplete, like isPageReady, not the loaded flag.
     */
    public synchronized boolean isLoaded() {
        return loadComplete;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An unfinished load stops at its next element and is not marked complete.
        setLoadCancelled(true);
    }
}
