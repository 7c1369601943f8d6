package com.welbebex.android.qbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.RecordActivity;
import com.welbebex.android.qbook.views.AudioRecorderView;
import com.welbebex.android.qbook.views.PageFragment;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording the reader's voice (job 14): the record link's popup, RecordActivity, the Recording panel. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(app.getExternalFilesDir(null), "recording");

    /** The book on page 3 (its record link, element 308, reads "Read this page aloud"). */
    private static PageFragment pageThree(BookActivity main) throws Exception {
        main.viewPager.setCurrentItem(2);
        for (int i = 0; i < 200; i++) {
            TestHost.idle();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof PageFragment && f.isResumed() && ((PageFragment) f).isPageReady()
                        && ((PageFragment) f).getPage().getNumber() == 3) {
                    TestHost.idle();
                    return (PageFragment) f;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("page 3 did not load");
    }

    private View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** RecordActivity from the intent the book screen sent, after its 3-2-1 countdown. */
    private static ActivityController<RecordActivity> record(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RecordActivity> rc = Robolectric.buildActivity(RecordActivity.class, intent).create().start().resume();
        View stop = rc.get().findViewById(R.id.stopBtn);
        assertEquals(View.INVISIBLE, stop.getVisibility());
        assertEquals(View.VISIBLE, rc.get().findViewById(R.id.countdown3).getVisibility());
        rc.visible(); // the countdown runs as the window shows
        TestHost.idle();
        assertTrue(stop.isShown());
        ViewGroup frame = (ViewGroup) stop.getParent();
        boolean bar = false;
        for (int i = 0; i < frame.getChildCount(); i++) {
            bar |= frame.getChildAt(i) instanceof AudioRecorderView && frame.getChildAt(i).isShown();
        }
        assertTrue("recorder bar shown", bar);
        return rc;
    }

    /** Stop, then a button of the paused dialog. */
    private static void stopAnd(ActivityController<RecordActivity> rc, int button) throws Exception {
        rc.get().findViewById(R.id.stopBtn).performClick();
        TestHost.idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        TestHost.idle();
        if (button == R.id.btnFinish) {
            for (int i = 0; i < 100 && !rc.get().isFinishing(); i++) {
                Thread.sleep(50);
                TestHost.idle();
            }
            assertTrue(rc.get().isFinishing());
            rc.pause().stop().destroy();
            TestHost.idle();
        }
    }

    /** Stands for the microphone: appends to the segment the recorder is writing for the file. */
    private void hear(String name, String words) throws Exception {
        File segment = null;
        for (int i = 0; new File(dir, name + "." + i).exists(); i++) {
            segment = new File(dir, name + "." + i);
        }
        try (FileOutputStream out = new FileOutputStream(segment, true)) {
            out.write(words.getBytes("UTF-8"));
        }
    }

    /** Drawer menu, RECORDING, then a button of the Recording panel. */
    private static void recordingPanel(BookActivity main, int button) {
        main.menuButton.performClick();
        TestHost.idle();
        main.getWindow().getDecorView().findViewWithTag("RECORDING:OFF").performClick();
        TestHost.idle();
        ViewGroup panel = main.findViewById(R.id.left_drawer_2);
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(main.getString(button))) {
                child.performClick();
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no panel button " + main.getString(button));
    }

    @Test
    public void recordLinkRecordsItsElementAndThePopupThenSharesAndDeletesIt() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        pageThree(main).recordAudioView.performClick();
        TestHost.idle();
        View popup = popup();
        assertEquals("Read this page aloud", ((TextView) popup.findViewById(R.id.txtTitle)).getText().toString());
        assertFalse(popup.findViewById(R.id.btnDelete).isEnabled());
        assertFalse(popup.findViewById(R.id.btnShare).isEnabled());

        popup.findViewById(R.id.btnRecord).performClick();
        ActivityController<RecordActivity> rc = record(main);
        System.out.println("G2 files while recording " + java.util.Arrays.toString(dir.list()));
        stopAnd(rc, R.id.btnFinish);

        // Back on the book, the popup opens again for the new recording.
        popup = popup();
        assertTrue(popup.findViewById(R.id.btnDelete).isEnabled());
        assertTrue(popup.findViewById(R.id.btnShare).isEnabled());
        popup.findViewById(R.id.btnShare).performClick();
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String name = shared.getStringExtra(Intent.EXTRA_SUBJECT);
        assertEquals("recording_English_capture_308.mp3", name);
        assertTrue(new File(dir, name).exists());
        System.out.println("G2 files after finish " + java.util.Arrays.toString(dir.list()));

        popup.findViewById(R.id.btnDelete).performClick();
        TestHost.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("G2 ask " + shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertFalse(new File(dir, name).exists());
        assertFalse(popup.findViewById(R.id.btnDelete).isEnabled());
    }

    @Test
    public void recordingPanelSavesTheRecordingUnderItsPage() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        pageThree(main);
        recordingPanel(main, R.string.panel_recording_start);
        ActivityController<RecordActivity> rc = record(main);
        stopAnd(rc, R.id.btnFinish);
        System.out.println("G2 files after page finish " + java.util.Arrays.toString(dir.list()));
        assertTrue(new File(dir, "recording_English_3.mp4").exists());
    }

    @Test
    public void resumeAddsToTheTakeAndRestartDropsIt() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        pageThree(main);
        recordingPanel(main, R.string.panel_recording_start);
        ActivityController<RecordActivity> rc = record(main);
        String name = "recording_English_3.mp4";
        hear(name, "one ");
        stopAnd(rc, R.id.btnResume);
        hear(name, "two ");
        stopAnd(rc, R.id.btnRestart);
        hear(name, "three ");
        stopAnd(rc, R.id.btnResume);
        hear(name, "four");
        stopAnd(rc, R.id.btnFinish);
        System.out.println("G2 files after restart " + java.util.Arrays.toString(dir.list()));
        assertEquals("three four", new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8"));
        assertEquals(1, dir.list().length);
    }

    @Test
    public void resetDeletesTheCurrentLanguagesPageRecordingsOnly() throws Exception {
        BookActivity main = (BookActivity) TestHost.start();
        dir.mkdirs();
        String[] names = {"recording_English_1.mp4", "recording_English_3.mp4", "recording_Español_3.mp4",
                "recording_English_capture_308.mp3"};
        for (String name : names) {
            assertTrue(new File(dir, name).createNewFile());
        }
        recordingPanel(main, R.string.panel_recording_reset);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReset).performClick();
        TestHost.idle();
        System.out.println("G2 files after reset " + java.util.Arrays.toString(dir.list()));
        assertFalse(new File(dir, names[0]).exists());
        assertFalse(new File(dir, names[1]).exists());
        assertTrue(new File(dir, names[2]).exists());
        assertTrue(new File(dir, names[3]).exists());
    }
}
