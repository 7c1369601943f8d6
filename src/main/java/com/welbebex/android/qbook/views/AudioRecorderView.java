package com.welbebex.android.qbook.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.EventBusHolder;
import com.welbebex.android.qbook.events.RecordingFinishedEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The recorder bar of RecordActivity. Each stretch between a start or resume and the next pause
 * is recorded from the microphone into its own segment file (AAC in ADTS frames) in the
 * "recording/" external-files folder. On finish the segments are joined, frame stream after frame
 * stream, into the file the book looks for: recording_<language>_<page>.mp4 for a page,
 * recording_<language>_capture_<element id>.mp3 for an element (PageFragment.recordingFileName).
 * The bar shows a red dot while recording (grey while paused) and the recorded time.
 */
public class AudioRecorderView extends View {
    // A take that reaches this length ends by itself, as if Finish had been pressed.
    private static final int MAX_DURATION_MS = 5 * 60 * 1000;

    private final File recordingFile;
    /**
     * The take's segment files in recording order; processRecordings joins them in this order.
     */
    private final List<File> segments = new ArrayList<>();
    private volatile MediaRecorder mediaRecorder;
    /**
     * The open file of the segment being recorded, kept open until the recorder is released.
     */
    private RandomAccessFile output;
    private volatile boolean paused = false;
    /**
     * Time of the finished segments; the running segment's time is added when it pauses.
     */
    private long recordedMs = 0;
    private long resumedAt = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AudioRecorderView(Context context, int pageNumber, Boolean isCaptureRecord, int captureElement) {
        super(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String langId = preferences.getString("Main.CurrentLanguage", EventBusHolder.getInstance().getDefaultLanguage());
        String fileName = isCaptureRecord
                ? "recording_" + langId + "_capture_" + captureElement + ".mp3"
                : "recording_" + langId + "_" + pageNumber + ".mp4";
        File dir = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/recording/");
        dir.mkdirs();
        recordingFile = new File(dir, fileName);
    }

    /** Starts a new take. A take already under way is dropped (the paused dialog's Restart). */
    public synchronized void startRecording() {
        // Releases any running recorder and deletes the old take's segments before the new take
        // begins.
        dropTake();
        recordedMs = 0;
        startSegment();
    }

    /** Stop was pressed: the take pauses while the paused dialog is shown. */
    public synchronized void onStopPressed() {
        // Only a running segment can pause, so a second press neither ends a segment again nor
        // counts its time twice.
        if (mediaRecorder != null && !paused) {
            endSegment();
            paused = true;
            // elapsedRealtime keeps counting while the device sleeps, so wall-clock changes cannot
            // skew the recorded time.
            recordedMs += SystemClock.elapsedRealtime() - resumedAt;
            invalidate();
        }
    }

    /** Pauses a running take, or resumes a paused one in a new segment (the dialog's Resume). */
    public synchronized void pauseRecording() {
        if (paused) {
            // A resume opens a new segment rather than continuing the old file.
            startSegment();
        } else {
            onStopPressed();
        }
    }

    /** Ends the segment being recorded. Runs off the main thread. */
    public synchronized void stopRecording() {
        if (mediaRecorder != null) {
            endSegment();
        }
    }

    /**
     * Joins the take's segments into the recording's file, replacing an older recording, and
     * removes the segments. Runs off the main thread.
     */
    public synchronized void processRecordings() {
        // Nothing was recorded (every start failed or every segment was empty), so an older
        // recording is kept as it is.
        if (segments.isEmpty()) {
            return;
        }
        byte[] buffer = new byte[8192];
        // FileOutputStream truncates an older recording. Each ADTS frame carries its own header,
        // so the joined segments play as one stream.
        try (FileOutputStream out = new FileOutputStream(recordingFile)) {
            for (File segment : segments) {
                try (FileInputStream in = new FileInputStream(segment)) {
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            // A failed write can leave the file partly written; the segments are still deleted
            // below.
            Log.e("AudioRecorderView", "Could not save " + recordingFile.getAbsolutePath(), e);
        }
        dropTake();
    }

    private void startSegment() {
        // The segment index is the count so far, e.g. recording_en_3.mp4.0, then
        // recording_en_3.mp4.1.
        File segment = new File(recordingFile.getParentFile(), recordingFile.getName() + "." + segments.size());
        try {
            // The file is opened here and handed over as a descriptor, so the segment exists from
            // the start.
            output = new RandomAccessFile(segment, "rw");
            // "rw" mode keeps the bytes of an existing file, so a leftover segment with the same
            // name is emptied.
            output.setLength(0);
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(output.getFD());
            // The cap is what remains of the take's five minutes: after 240000 ms recorded, a new
            // segment may run 60000 ms.
            mediaRecorder.setMaxDuration(MAX_DURATION_MS - (int) recordedMs);
            // The event is posted on the event bus; the recorder is not stopped here, but by the
            // finish handling.
            mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    EventBusHolder.getBus().post(new RecordingFinishedEvent());
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // No microphone or no permission to use it.
            Log.e("AudioRecorderView", "Could not start recording " + segment.getName(), e);
            // The segment is not added to the take and paused is left as it was, so a failed
            // resume stays paused.
            releaseRecorder();
            segment.delete();
            return;
        }
        // Only a started segment joins the take; endSegment relies on it being the last one.
        segments.add(segment);
        paused = false;
        // Taken after start(), so the time spent setting up the recorder is not counted.
        resumedAt = SystemClock.elapsedRealtime();
        invalidate();
    }

    private void endSegment() {
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() fails when no audio reached the segment; such a file holds no frames.
            File segment = segments.remove(segments.size() - 1);
            Log.w("AudioRecorderView", "No audio recorded in " + segment.getName(), e);
            segment.delete();
        }
        // The recorder is released and the file closed whether or not stop() succeeded.
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.w("AudioRecorderView", "Could not close a segment of " + recordingFile.getName(), e);
            }
            output = null;
        }
    }

    /**
     * recordedMs is left alone here; startRecording zeroes it.
     */
    private void dropTake() {
        releaseRecorder();
        for (File segment : segments) {
            segment.delete();
        }
        segments.clear();
        paused = false;
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving the screen before Finish drops the take and frees the microphone.
        dropTake();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mediaRecorder and paused are volatile because this reads them without the lock.
        boolean running = mediaRecorder != null && !paused;
        long ms = recordedMs + (running ? SystemClock.elapsedRealtime() - resumedAt : 0);
        float centerY = getHeight() / 2f;
        float radius = getHeight() * 0.12f;
        float dotX = getWidth() * 0.30f;
        paint.setColor(running ? Color.RED : Color.GRAY);
        canvas.drawCircle(dotX, centerY, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getHeight() * 0.3f);
        // For example 125400 ms shows as "02:05".
        long seconds = ms / 1000;
        canvas.drawText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60),
                dotX + radius * 2, centerY + paint.getTextSize() / 3, paint);
        if (running) {
            // Redraws twice a second only while recording, so the clock stops when the take pauses
            // or ends.
            postInvalidateDelayed(500);
        }
    }
}
