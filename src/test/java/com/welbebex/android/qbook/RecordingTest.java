/*
 * Checks voice recording from the book screen under Robolectric: the record link's popup,
 * RecordActivity started by intent, and the drawer's Recording panel with its start and reset
 * actions. record builds the activity from the intent the book screen sent and waits out its
 * countdown. stopAnd presses stop and then a button of the paused dialog; for Finish it also waits
 * for the activity to finish. In place of a microphone, hear appends text to the newest numbered
 * segment file, and the tests read the joined result to see which segments were kept. The
 * microphone permission is granted before each test, and one test revokes it to reach the request
 * path.
 */
package com.welbebex.android.qbook;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.RecordActivity;
import com.welbebex.android.qbook.views.AudioRecorderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording the reader's voice: the record link's popup, RecordActivity, the Recording panel. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The recording folder under the app's external files directory; saved takes and their
     * segments (name.0, name.1 and so on) are looked up here.
     */
    private final File dir = new File(app.getExternalFilesDir(null), "recording");

    @Before
    public void microphoneAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** RecordActivity from the intent the book screen sent, after its 3-2-1 countdown. */
    private static ActivityController<RecordActivity> record(Activity from) {
        // Consumes the next started intent, so this must run right after the click that started
        // RecordActivity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RecordActivity> rc = Robolectric.buildActivity(RecordActivity.class, intent).create().start().resume();
        View stop = rc.get().findViewById(R.id.stopBtn);
        // Stop stays invisible until the window shows; visible() followed by idle runs the
        // countdown.
        assertEquals(View.INVISIBLE, stop.getVisibility());
        rc.visible(); // the countdown runs as the window shows
        TestHost.idle();
        assertTrue(stop.isShown());
        ViewGroup frame = (ViewGroup) stop.getParent();
        // The child just below the last one in the frame; the assertion requires it to be the
        // recorder bar, so the stop button sits above it.
        View bar = frame.getChildAt(frame.getChildCount() - 2); // the stop button is raised above it
        assertTrue(bar instanceof AudioRecorderView && bar.isShown());
        return rc;
    }

    /** Stop, then a button of the paused dialog. */
    private static void stopAnd(ActivityController<RecordActivity> rc, int button) throws Exception {
        rc.get().findViewById(R.id.stopBtn).performClick();
        TestHost.idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        TestHost.idle();
        if (button == R.id.btnFinish) {
            // Up to 1200 polls of 50 ms (about a minute), idling the main looper on each; the
            // sleep is in the loop's update clause.
            for (int i = 0; i < 1200 && !rc.get().isFinishing(); i++, Thread.sleep(50)) { // the segments are joined on their own thread
                TestHost.idle();
            }
            assertTrue(rc.get().isFinishing());
            // Runs the rest of the lifecycle so the book screen is back in front before the caller
            // continues.
            rc.pause().stop().destroy();
            TestHost.idle();
        }
    }

    /** Stands for the microphone: adds to the segment being recorded for the file. */
    private void hear(String name, String words) throws Exception {
        File segment = null;
        // Probes name.0, name.1 and so on until one is missing and keeps the last that exists;
        // with name.0 and name.1 present, it writes to name.1.
        for (int i = 0; new File(dir, name + "." + i).exists(); i++) {
            segment = new File(dir, name + "." + i);
        }
        // Appends to that segment. A segment must already exist: with none, segment is null and
        // the stream constructor throws.
        try (FileOutputStream out = new FileOutputStream(segment, true)) {
            out.write(words.getBytes("UTF-8"));
        }
    }

    /** Drawer menu, RECORDING, then a button of the Recording panel. */
    private static void recordingPanel(BookActivity main, int button) {
        main.menuButton.performClick();
        TestHost.idle();
        // The RECORDING:OFF tag opens the Recording panel in the drawer.
        main.getWindow().getDecorView().findViewWithTag("RECORDING:OFF").performClick();
        TestHost.idle();
        ArrayList<View> found = new ArrayList<>();
        // Buttons are found by label text inside left_drawer_2, and the first match is clicked.
        main.findViewById(R.id.left_drawer_2).findViewsWithText(found, main.getString(button), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        TestHost.idle();
    }

    @Test
    public void recordLinkRecordsItsElementAndItsPopupThenOffersDelete() throws Exception {
        // Denied first, so the first Record click takes the permission-request path.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        BookActivity main = (BookActivity) TestHost.start();
        TestHost.go(main, 3).recordAudioView.performClick();
        TestHost.idle();
        View popup = popup();
        assertEquals("Read this page aloud", ((TextView) popup.findViewById(R.id.txtTitle)).getText().toString());
        assertFalse(popup.findViewById(R.id.btnDelete).isEnabled());
        assertFalse(popup.findViewById(R.id.btnShare).isEnabled());

        // The first Record asks for the microphone; once it is allowed, Record records.
        popup.findViewById(R.id.btnRecord).performClick();
        // Robolectric records a permission request as a started activity whose string-array extra
        // lists the requested permissions.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(main).getNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        popup.findViewById(R.id.btnRecord).performClick();
        // record consumes the RecordActivity intent started by this second click.
        ActivityController<RecordActivity> rc = record(main);
        stopAnd(rc, R.id.btnFinish);

        // Back on the book, the popup opens again and finds the recording.
        File saved = new File(dir, "recording_English_capture_308.mp3");
        assertTrue(saved.exists());
        popup = popup();
        assertTrue(popup.findViewById(R.id.btnDelete).isEnabled());
        assertTrue(popup.findViewById(R.id.btnShare).isEnabled());
        Player player = ((PlayerView) popup.findViewById(R.id.mediaPlayer)).getPlayer();
        // STATE_READY shows the popup's player has loaded the saved take.
        assertEquals(Player.STATE_READY, player.getPlaybackState());

        popup.findViewById(R.id.btnDelete).performClick();
        TestHost.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the deletion.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertFalse(saved.exists());
        assertFalse(popup.findViewById(R.id.btnDelete).isEnabled());
        popup.findViewById(R.id.btnCancel).performClick();
        assertEquals(Player.STATE_IDLE, player.getPlaybackState()); // the popup's player goes with it
    }

    @Test
    public void recordingPanelSavesThePagesTakeWhereResumeAddsAndRestartStartsOver() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        TestHost.go(main, 3);
        recordingPanel(main, R.string.panel_recording_start);
        ActivityController<RecordActivity> rc = record(main);
        // The page take for page 3 in English.
        String name = "recording_English_3.mp4";
        hear(name, "one ");
        // Resume keeps the segments so far and Restart drops them; after one, Resume, two,
        // Restart, three, Resume, four, Finish, only "three four" remains.
        stopAnd(rc, R.id.btnResume);
        hear(name, "two ");
        stopAnd(rc, R.id.btnRestart);
        hear(name, "three ");
        stopAnd(rc, R.id.btnResume);
        hear(name, "four");
        stopAnd(rc, R.id.btnFinish);
        assertEquals("three four", new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8"));
        // After Finish, only the joined file is left in the folder.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void resetDeletesTheCurrentLanguagesPageRecordingsOnly() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        // The three files are created directly, without recording anything.
        dir.mkdirs();
        String[] names = {"recording_English_3.mp4", "recording_Español_3.mp4", "recording_English_capture_308.mp3"};
        for (String name : names) {
            assertTrue(new File(dir, name).createNewFile());
        }
        recordingPanel(main, R.string.panel_recording_reset);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReset).performClick();
        TestHost.idle();
        for (int i = 0; i < names.length; i++) {
            // The name is the failure message: only index 0, the English page recording, is
            // deleted; the Spanish page take and the English capture are kept.
            assertEquals(names[i], i > 0, new File(dir, names[i]).exists());
        }
    }
}
