/*
 * Recording screen opened from the book. It reads the page, capture flag and capture element from
 * the intent, then fades three countdown images in turn. When the chain of countdown listeners
 * ends, a recorder bar is built into its frame and recording starts. Stop shows a paused dialog. A
 * RecordingFinishedEvent from the event bus, subscribed only between onResume and onPause, stops
 * and processes the recordings on a background thread, reports a capture recording to the book
 * screen, and closes. Pausing the screen also closes it.
 */
package com.welbebex.android.qbook.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welbebex.android.qbook.EventBusHolder;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.events.RecordingFinishedEvent;
import com.welbebex.android.qbook.views.AudioRecorderView;
import com.welbebex.android.qbook.views.RecordingPausedDialog;

public class RecordActivity extends Activity {
	/**
	 * Null until the countdown ends and CountdownEndListener creates it; startRecording and
	 * pauseRecording throw NullPointerException before then.
	 */
	AudioRecorderView recorder;
	int pageNumber = 0;
	Boolean isCaptureRecord = false;
	int captureElement = 0;
	Button stopButton;
	private ProgressDialog progressDialog;

	/**
	 * Request code the calling screen receives in its permission result callback.
	 */
	static final int RECORD_PERMISSION_REQUEST = 203;

	/**
	 * Starts recording from the book screen. Without the microphone permission it asks for it
	 * instead, and the reader taps Record again once it is granted.
	 */
	public static void start(Activity activity, Intent intent) {
		// Without the permission nothing starts, and the request result goes to the calling
		// activity.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_PERMISSION_REQUEST);
			return;
		}
		activity.startActivity(intent);
	}

	private void onStopClicked() {
		RecordingPausedDialog pausedDialog = new RecordingPausedDialog(this);
		pausedDialog.show();
		recorder.onStopPressed();
	}

	public void startRecording() {
		recorder.startRecording();
	}

	public void pauseRecording() {
		recorder.pauseRecording();
	}

	@com.squareup.otto.Subscribe
	public void onRecordingFinished(RecordingFinishedEvent event) {
		progressDialog = ProgressDialog.show(this, "Recording", "Processing audio files", true);

		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void ... params) {
				// Stopping and processing run off the main thread while the indeterminate progress
				// dialog is shown.
				recorder.stopRecording();
				recorder.processRecordings();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				BookActivity activity = EventBusHolder.getBookActivity();
				// The book screen is told only for capture recordings, and only when
				// EventBusHolder currently returns one.
				if(isCaptureRecord && activity != null) {
					activity.onCaptureRecorded();
				}
				progressDialog.dismiss();
				RecordActivity.this.finish();
				RecordActivity.this.overridePendingTransition(0, 0);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
		}.execute();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		manager.setMode(AudioManager.MODE_NORMAL);
		Intent intent = getIntent();
		pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
		isCaptureRecord = intent.getBooleanExtra("QBookNotification.param.IsCaptureRecord", false);
		captureElement = intent.getIntExtra("QBookNotification.param.CaptureElement", 0);
		setContentView(R.layout.activity_record);
		stopButton = (Button) findViewById(R.id.stopBtn);
		stopButton.setContentDescription("Pause recording.");
		stopButton.setOnClickListener(v -> onStopClicked());
		FrameLayout frame = (FrameLayout) stopButton.getParent();
		frame.setBackgroundColor(Color.TRANSPARENT);
		ImageView countdownView1 = (ImageView) findViewById(R.id.countdown1);
		ImageView countdownView2 = (ImageView) findViewById(R.id.countdown2);
		ImageView countdownView3 = (ImageView) findViewById(R.id.countdown3);
		// Fading the third image over 1s starts the countdown. Its listener carries this activity
		// and the frame on to the later steps.
		countdownView3.animate().setDuration(1000).alpha(0.0f)
		.setListener(new CountdownListener(this, countdownView3, countdownView2, countdownView1, frame, this));
	}

	@Override
	protected void onDestroy() {
		try {
			// Dismissing here keeps the dialog's window from outliving the finished activity. Any
			// error from it is only printed.
			if(progressDialog != null) {
				if(progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Leaving the screen ends it rather than pausing it. The bus registration from onResume is
		// undone, so no event reaches a paused instance.
		this.finish();
		EventBusHolder.getBus().unregister(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, paired with the unregister in onPause.
		EventBusHolder.getBus().register(this);
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);
	}

}
