package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.views.AudioRecorderView;

/**
 * Runs when the last countdown image finishes fading. It builds the recorder bar inside the frame,
 * places the stop button over it, and starts recording.
 */
class CountdownEndListener extends AnimatorListenerAdapter {
	final RecordActivity$CountdownListener$NextCountdownListener nested;

	CountdownEndListener(RecordActivity$CountdownListener$NextCountdownListener nested) {
		this.nested = nested;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// The countdown image is hidden and the stop button becomes usable only at this point.
		nested.this$1.countdownView.setVisibility(View.INVISIBLE);
		nested.this$1.this$0.stopButton.setVisibility(View.VISIBLE);
		nested.this$1.this$0.getResources();
		DisplayMetrics dm = nested.this$1.this$0.getResources().getDisplayMetrics();
		double baseWidth;
		double baseHeight;
		if (dm.widthPixels > dm.heightPixels) {
			baseWidth = 1024D;
			baseHeight = 768D;
		} else {
			baseWidth = 768D;
			baseHeight = 1024D;
		}
		double widthScale = dm.widthPixels / baseWidth;
		double heightScale = dm.widthPixels / baseHeight;
		double scale = widthScale;
		if (heightScale < scale) {
			scale = heightScale;
		}
		// Every size below comes from the frame's measured width, so the frame must already have
		// been laid out. Example: frameWidth 1000 gives a bar 700 wide and 700*185/950 = 136 high,
		// with a left margin of 150 and a top margin of 136*30/180 = 22.
		int frameWidth = nested.this$1.frame.getMeasuredWidth();
		int baseMenuWidth = (int) (frameWidth * 0.70);
		int menuHeight = baseMenuWidth * 185 / 950;
		int baseMarginLeft = (int) (frameWidth * 0.15);
		int baseMarginTop = menuHeight * 30 / 180;
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		FrameLayout.LayoutParams recorderLayoutParams = new FrameLayout.LayoutParams(
				baseMenuWidth, menuHeight);
		recorderLayoutParams.topMargin = baseMarginTop;
		recorderLayoutParams.leftMargin = baseMarginLeft;
		FrameLayout.LayoutParams stopBtnLayoutParams = (FrameLayout.LayoutParams) nested.this$1.this$0.stopButton
				.getLayoutParams();
		stopBtnLayoutParams.leftMargin = baseMarginLeft;
		// The recorder is created here, not in onCreate. Any calls into the recorder before this
		// point would find it null.
		nested.this$1.this$0.recorder = new AudioRecorderView(nested.this$1.context,
				nested.this$1.this$0.pageNumber,
				nested.this$1.this$0.isCaptureRecord,
				nested.this$1.this$0.captureElement);
		nested.this$1.frame.addView(nested.this$1.this$0.recorder,
				recorderLayoutParams);
		nested.this$1.this$0.recorder
		.setBackgroundResource(R.drawable.menu_bar);
		// The button size and offset are fractions of the bar. For a 700 x 136 bar: width
		// 700*86/800 = 75, height 136*110/180 = 83, extra left inset 700*63/600 = 73, extra top
		// inset 136*36/180 = 27.
		int stopBtnWidthFixed = baseMenuWidth * 86 / 800;
		int stopBtnHeightFixed = menuHeight * 110 / 180;
		int paddingFixed = baseMenuWidth * 63 / 600;
		int verticalPaddingFixed = menuHeight * 36 / 180;
		FrameLayout.LayoutParams stopBtnFixed = (FrameLayout.LayoutParams) nested.this$1.this$0.stopButton
				.getLayoutParams();
		stopBtnFixed.width = stopBtnWidthFixed;
		stopBtnFixed.height = stopBtnHeightFixed;
		stopBtnFixed.topMargin = baseMarginTop + verticalPaddingFixed;
		stopBtnFixed.leftMargin = baseMarginLeft + paddingFixed;
		// The recorder view was added to the frame after the button, so the button has to be
		// raised again to stay clickable above it.
		nested.this$1.this$0.stopButton.bringToFront();
		nested.this$1.this$0.recorder.startRecording();
	}
}
