/*
 * Finishes the recording countdown. When the last countdown image's fade ends, it hides that image
 * and shows the stop button. It then lays out a new audio recorder bar and the stop button in
 * proportion to the frame's measured width, and starts recording. The screen's views and recording
 * settings are reached through the chain of countdown listeners that leads here.
 */
package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.FrameLayout;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.views.AudioRecorderView;

class CountdownEndListener extends AnimatorListenerAdapter {
	final NextCountdownListener nextCountdownListener;

	CountdownEndListener(NextCountdownListener nextCountdownListener) {
		this.nextCountdownListener = nextCountdownListener;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		nextCountdownListener.countdownListener.countdownView1.setVisibility(View.INVISIBLE);
		nextCountdownListener.countdownListener.activity.stopButton.setVisibility(View.VISIBLE);
		// All sizes derive from the frame width. With a width of 1000 the bar is 700 by 136
		// (700*185/950 in integer math), sits 150 from the left and 22 from the top.
		int frameWidth = nextCountdownListener.countdownListener.frame.getMeasuredWidth();
		int baseMenuWidth = (int) (frameWidth * 0.70);
		int menuHeight = baseMenuWidth * 185 / 950;
		int baseMarginLeft = (int) (frameWidth * 0.15);
		int baseMarginTop = menuHeight * 30 / 180;
		FrameLayout.LayoutParams recorderLayoutParams = new FrameLayout.LayoutParams(
				baseMenuWidth, menuHeight);
		recorderLayoutParams.topMargin = baseMarginTop;
		recorderLayoutParams.leftMargin = baseMarginLeft;
		FrameLayout.LayoutParams stopBtnLayoutParams = (FrameLayout.LayoutParams) nextCountdownListener.countdownListener.activity.stopButton
				.getLayoutParams();
		stopBtnLayoutParams.leftMargin = baseMarginLeft;
		nextCountdownListener.countdownListener.activity.recorder = new AudioRecorderView(nextCountdownListener.countdownListener.context,
				nextCountdownListener.countdownListener.activity.pageNumber,
				nextCountdownListener.countdownListener.activity.isCaptureRecord,
				nextCountdownListener.countdownListener.activity.captureElement);
		nextCountdownListener.countdownListener.frame.addView(nextCountdownListener.countdownListener.activity.recorder,
				recorderLayoutParams);
		nextCountdownListener.countdownListener.activity.recorder
		.setBackgroundResource(R.drawable.menu_bar);
		// The stop button scales from the bar. For a 700 by 136 bar it is 75 by 83, placed
		// 22+27=49 from the top and 150+73=223 from the left. Both params references are the same
		// object, so this left margin replaces the one set above.
		int stopBtnWidthFixed = baseMenuWidth * 86 / 800;
		int stopBtnHeightFixed = menuHeight * 110 / 180;
		int paddingFixed = baseMenuWidth * 63 / 600;
		int verticalPaddingFixed = menuHeight * 36 / 180;
		FrameLayout.LayoutParams stopBtnFixed = (FrameLayout.LayoutParams) nextCountdownListener.countdownListener.activity.stopButton
				.getLayoutParams();
		stopBtnFixed.width = stopBtnWidthFixed;
		stopBtnFixed.height = stopBtnHeightFixed;
		stopBtnFixed.topMargin = baseMarginTop + verticalPaddingFixed;
		stopBtnFixed.leftMargin = baseMarginLeft + paddingFixed;
		// Raises the stop button above the recorder, which was added to the frame after it and
		// would otherwise draw on top.
		nextCountdownListener.countdownListener.activity.stopButton.bringToFront();
		nextCountdownListener.countdownListener.activity.recorder.startRecording();
	}
}
