package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Second step of the countdown: when "2" has faded out, "1" is shown and fades out; then
 * CountdownEndListener builds the recorder bar and starts recording.
 */
class NextCountdownListener extends AnimatorListenerAdapter {
	final CountdownListener countdownListener;

	NextCountdownListener(CountdownListener countdownListener) {
		this.countdownListener = countdownListener;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// "2" is hidden before "1" is shown, so only one digit is ever visible.
		countdownListener.countdownView2.setVisibility(View.INVISIBLE);
		countdownListener.countdownView1.setVisibility(View.VISIBLE);
		// Fades "1" out over one second; the end listener gets this listener so it can reach the
		// countdown views through countdownListener.
		countdownListener.countdownView1.animate().setDuration(1000).alpha(0.0f)
		.setListener(new CountdownEndListener(this));
	}
}
