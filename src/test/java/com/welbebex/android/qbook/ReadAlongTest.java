/*
 * Drives the book activity under Robolectric with native graphics and checks read-along behaviour
 * through two things it can observe: the highlight spans on page text, and the data sources handed
 * to the shadow media players. Tests reach pages through the shared host helpers, find words by
 * their text, and send touch events at the centre of each word. Highlights are sampled with step
 * and watch, which run main-looper tasks one at a time and record each change in the highlighted
 * text until playback ends. The played list fills only once start has installed the media info
 * provider, so every test begins with start.
 */
package com.welbebex.android.qbook;

import android.app.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.*;
import com.welbebex.android.qbook.views.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static com.welbebex.android.qbook.TestHost.*;
import static org.robolectric.Shadows.shadowOf;

/** Read-along text (tap, double tap, drag), autoplay with its cues and Stop, and frame animations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadAlongTest {
    /**
     * Sound sources in the order the provider was asked about them; tests clear it or read its
     * last entry to check the latest sound.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Handle on the paused main looper: step, watch and idleFor all advance through it, so tasks
     * posted by the views run only when a test drives them.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    private BookActivity start() throws Exception { // notes every sound the players are given
        BookActivity a = (BookActivity) TestHost.start();
        // Each source is reported as 1000 ms long with no preparation delay, so in simulated time
        // every sound ends one second after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(s -> { played.add(s); return new ShadowMediaPlayer.MediaInfo(1000, 0); });
        return a;
    }

    /**
     * Returns the first attached fragment whose page number matches, or null if none is attached
     * yet; callers that wait for a page retry on null.
     */
    private static PageFragment page(BookActivity a, int number) { // loaded or still loading: its text reads at once
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof PageFragment && ((PageFragment) f).getPage().getNumber() == number)
                return (PageFragment) f;
        return null;
    }

    /**
     * Casts the element's view to whatever type the caller assigns it to, so a wrong type fails at
     * that assignment with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T view(PageFragment f, String name) { return (T) element(f, name).getView(); }

    /**
     * Only level-0 words match, so a letter sub-text with the same text is skipped; a missing word
     * fails the test with its name as the message.
     */
    private static Word word(PlaybackSettings text, String name) {
        for (Word w : text.getWords()) if (w.level == 0 && w.getText().equals(name)) return w;
        throw new AssertionError(name);
    }

    /**
     * Rebuilds the content URI from the package name, the book's database path and the asset id,
     * so DataSource equality can be checked against what was played.
     */
    private DataSource sound(BookActivity a, int assetId) {
        return DataSource.toDataSource(a, Uri.parse("content://" + a.getPackageName() + a.getBook().getDatabasePath() + "?id=" + assetId));
    }

    /**
     * Every action shares one timestamp and lands at the centre of the word's box; events go to
     * the page view's parent, not to the page view itself.
     */
    private static void touch(View v, Word w, int... actions) { // on the word, as the page's layer receives it
        long t = SystemClock.uptimeMillis();
        for (int action : actions)
            ((View) v.getParent()).dispatchTouchEvent(obtain(t, t, action, (float) (w.getX() + w.getWidth() / 2), (float) (w.getY() + w.getHeight() / 2), 0));
    }

    /**
     * Concatenates the text under each ForegroundColorSpan in brackets, in getSpans order; spans
     * on "Little" and "Frog" give "[Little][Frog]", and no spans give "".
     */
    private static String shown(PageView v) { // the words shown highlighted
        Spanned s = (Spanned) v.getText();
        StringBuilder b = new StringBuilder();
        for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class))
            b.append('[').append(s, s.getSpanStart(span), s.getSpanEnd(span)).append(']');
        return b.toString();
    }

    private void step() throws InterruptedException { // the next task, once a page being built posts it, however slowly
        // Polls up to 12000 times at 5 ms (about a minute) while nothing is scheduled, then runs
        // exactly one task, whether or not one appeared.
        for (int i = 0; i < 12000 && looper.getNextScheduledTaskTime().isZero(); i++) Thread.sleep(5);
        looper.runOneTask();
    }

    private List<String> watch(PageView v) throws InterruptedException { // each highlight, till all is quiet
        // Seeded with "" so the first change recorded is away from no highlight; the seed is
        // dropped from the returned list.
        List<String> seen = new ArrayList<>(List.of(""));
        // Ends once something has changed and then nothing is highlighted and the view is not
        // playing, or after 3000 steps; a single tap on a word gives ["[Little]", ""].
        for (int i = 0; i < 3000 && !(seen.size() > 1 && shown(v).isEmpty() && !v.isPlaying()); i++) {
            step();
            if (!shown(v).equals(seen.get(seen.size() - 1))) seen.add(shown(v));
        }
        return seen.subList(1, seen.size());
    }

    /**
     * Draws into a real 1024x1024 ARGB bitmap; only the drawBitmap overload taking source and
     * destination Rects is recorded.
     */
    private static class Screen extends Canvas { // notes the bitmaps a view draws
        final List<Bitmap> drawn = new ArrayList<>();
        Screen() { super(Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888)); }
        @Override public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) { drawn.add(b); super.drawBitmap(b, src, dst, p); }
    }

    @Test
    public void tapPlaysTheWordDoubleTapSpellsItAndDragReadsTheRange() throws Exception {
        BookActivity a = start();
        PageFragment f = go(a, 1);
        PlaybackSettings title = element(f, "title_en");
        PageView v = (PageView) title.getView();
        Word little = word(title, "Little"), frog = word(title, "Frog");

        // Down then up on one word, with nothing after it, is a single tap on that word.
        touch(v, little, ACTION_DOWN, ACTION_UP);
        assertEquals(List.of("[Little]", ""), watch(v));
        assertEquals(sound(a, little.getAssetId()), played.get(played.size() - 1));

        played.clear();
        touch(v, frog, ACTION_DOWN, ACTION_UP);
        // The second tap on Frog comes 100 ms after the first, which counts as a double tap: the
        // word lights, then each growing prefix as its letter sounds.
        looper.idleFor(Duration.ofMillis(100));
        touch(v, frog, ACTION_DOWN, ACTION_UP);
        assertEquals(List.of("[Frog]", "[F]", "[Fr]", "[Fro]", "[Frog]", ""), watch(v));
        List<DataSource> letters = new ArrayList<>();
        for (Word sub : frog.getSubTexts()) letters.add(sound(a, sub.getAssetId()));
        // played was cleared before the double tap, so it must hold exactly the letter sounds in
        // order, with nothing for the word itself.
        assertEquals(letters, played);

        touch(v, little, ACTION_DOWN);
        touch(v, frog, ACTION_MOVE);
        // During the move, every word from the down point to the finger is lit, and this happens
        // before the finger lifts.
        assertEquals("[Little][Frog]", shown(v));
        touch(v, frog, ACTION_UP);
        // Lifting the finger plays the title's first asset rather than the words' own sounds.
        assertEquals(sound(a, title.getAssets().get(0).getId()), played.get(played.size() - 1)); // narration
        assertEquals(List.of("[Little][Frog]", "[Frog]", ""), watch(v)); // each word clears once read

        // A drag from a word without timing is a tap on that word (the span times taps by the wall clock).
        title.getTextBlocks().removeIf(b -> b.getStart() == little.getStart());
        // Real time passes so the span does not take the earlier taps as the first half of a
        // double tap.
        Thread.sleep(400);
        touch(v, little, ACTION_DOWN);
        touch(v, frog, ACTION_MOVE, ACTION_UP);
        looper.idleFor(Duration.ofMillis(400)); // a tap plays once no second tap follows
        assertEquals(sound(a, little.getAssetId()), played.get(played.size() - 1));
    }

    @Test
    public void playReadsEveryPageWithItsCuesAndStopHaltsAtOnce() throws Exception {
        BookActivity a = start();
        go(a, 1);
        // As when the reader comes back from another screen: the pages are built again.
        new Instrumentation().callActivityOnPause(a);
        new Instrumentation().callActivityOnResume(a);
        // onPostResume is protected in Activity, so it is reached by reflection; this completes
        // the pause and resume cycle begun through Instrumentation.
        Method resumed = Activity.class.getDeclaredMethod("onPostResume");
        resumed.setAccessible(true);
        resumed.invoke(a);
        go(a, 1);
        PageFragment next = null; // the page-2 cue finds the frog's frames loaded (on their own thread)
        // Polls up to 1200 times, idling and then sleeping 50 ms, until page 2 is attached and
        // ready and the fourth frame of its frog animation has loaded.
        for (int i = 0; i < 1200 && ((next = page(a, 2)) == null || !next.isPageReady() || ((AssetAnimationView) view(next, "frog_anim")).frames[3] == null); i++) {
            idle();
            Thread.sleep(50);
        }

        a.menuButton.performClick();
        idle();
        // The PLAY:OFF tag marks the play control while autoplay is off; clicking it starts
        // autoplay.
        a.getMenuState().getDrawerLayout().findViewWithTag("PLAY:OFF").performClick();
        while (!a.isPlaying()) step();
        Map<Integer, Set<String>> read = new TreeMap<>();
        Screen screen = new Screen();
        AssetAnimationView frog = null;
        // Runs one task per pass; for the current page, every distinct non-empty highlight is kept
        // in first-seen order, and TreeMap sorts the pages for the string comparison.
        for (int i = 0; i < 5000 && a.isPlaying(); i++) {
            step();
            int n = a.getCurrentPageNumber();
            PageFragment shownPage = page(a, n);
            if (shownPage == null) continue;
            for (PageView v : shownPage.getPageViews())
                if (!shown(v).isEmpty()) read.computeIfAbsent(n, k -> new LinkedHashSet<>()).add(shown(v));
            // Drawing page 2's frog after each step records which frame bitmap it showed at that
            // moment.
            if (n == 2 && shownPage.isPageReady()) (frog = view(shownPage, "frog_anim")).draw(screen); // the screen shows it
        }
        assertEquals(4, a.getCurrentPageNumber());
        assertEquals("{1=[[The], [Little], [Frog]], 2=[[The], [frog], [sees], [the]], 3=[[The], [frog], [sings]], "
                + "4=[[Draw], [and], [write]]}", read.toString());
        assertTrue(screen.drawn.contains(frog.frames[1])); // the cue set the frog going
        // When autoplay ends, the control carries the PLAY:OFF tag again.
        assertNotNull(a.getMenuState().getDrawerLayout().findViewWithTag("PLAY:OFF"));

        // The page's own autoplay link, then Stop in the menu.
        PageFragment f3 = go(a, 3);
        View link = view(f3, "autoplay_link");
        tap(link);
        looper.idleFor(Duration.ofMillis(200));
        PageView text = view(f3, "text_en");
        // 200 ms after the link is tapped, the activity and the text view are both playing and a
        // word is lit.
        assertTrue(a.isPlaying() && text.isPlaying() && !shown(text).isEmpty());
        a.menuButton.performClick();
        idle();
        // While playing, the control is tagged PLAY:ON, and clicking it stops playback.
        a.getMenuState().getDrawerLayout().findViewWithTag("PLAY:ON").performClick();
        idle();
        assertFalse(a.isPlaying() || text.isPlaying());
        assertEquals("", shown(text));
        // The sound count before waiting; three more simulated seconds must add no sound and must
        // leave page 3 as the current page.
        int sounds = played.size();
        looper.idleFor(Duration.ofSeconds(3));
        assertEquals(3, a.getCurrentPageNumber());
        assertEquals(sounds, played.size());
    }

    @Test
    public void playMovesOnFromAPageWithoutReadAlongTextAndEndsThere() throws Exception {
        // In Spanish the last page has no read-along text: autoplay must not stall on it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Main.CurrentLanguage", "Español").commit();
        BookActivity a = start();
        tap(view(go(a, 3), "autoplay_link"));
        assertTrue(a.isPlaying());
        for (int i = 0; i < 5000 && a.isPlaying(); i++) step();
        assertEquals(4, a.getCurrentPageNumber());
        // Page 4 has no page views at all, which is the case of a page without read-along text.
        assertTrue(go(a, 4).getPageViews().isEmpty());
        assertFalse(a.isPlaying());
    }

    @Test
    public void tappedAnimationShowsItsFramesInTurnAndTheLoopingOneKeepsGoing() throws Exception {
        BookActivity a = start();
        PageFragment f = go(a, 2);
        AssetAnimationView frog = view(f, "frog_anim"), fly = view(f, "fly_anim");
        // Waits up to a minute for the frog's fourth frame and the fly's third frame to load.
        for (int i = 0; i < 3000 && (frog.frames[3] == null || fly.frames[2] == null); i++) Thread.sleep(20); // loading, however slowly
        // One full draw of the window first, so the later isDirty checks reflect only redraw
        // requests from the animations.
        a.getWindow().getDecorView().draw(new Screen()); // the page as first shown
        tap(frog);
        Screen frogShown = new Screen(), flyShown = new Screen();
        // Sixty rounds of 50 ms give three simulated seconds, drawing each view only when it asked
        // to be redrawn.
        for (int i = 0; i < 60; i++) {
            looper.idleFor(Duration.ofMillis(50));
            // The screen redraws the views that asked for it.
            if (frog.isDirty()) frog.draw(frogShown);
            if (fly.isDirty()) fly.draw(flyShown);
        }
        // The first recorded bitmap is skipped; after it come frames 1, 2 and 3 exactly once each,
        // in order.
        assertEquals(List.of(frog.frames[1], frog.frames[2], frog.frames[3]), frogShown.drawn.subList(1, frogShown.drawn.size()));
        frog.draw(frogShown);
        // Index 4 is the draw forced just above, after the tapped animation has ended.
        assertSame(frog.frames[0], frogShown.drawn.get(4)); // back at its first frame
        // Every fly frame drawn at least twice shows that the loop ran through more than once.
        for (Bitmap frame : fly.frames) assertTrue(Collections.frequency(flyShown.drawn, frame) >= 2);
    }
}
