package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Second step of the countdown: when "2" has faded out, "1" is shown and fades out; then
 * CountdownEndListener builds the recorder bar and starts recording.
 */
class RecordActivity$CountdownListener$NextCountdownListener extends AnimatorListenerAdapter {
	final RecordActivity$CountdownListener this$1;

	RecordActivity$CountdownListener$NextCountdownListener(RecordActivity$CountdownListener countdownListener) {
		this.this$1 = countdownListener;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		this$1.countdownView2.setVisibility(View.INVISIBLE);
		this$1.countdownView.setVisibility(View.VISIBLE);
		this$1.countdownView.animate().setDuration(1000).alpha(0.0f)
		.setListener(new CountdownEndListener(this));
	}
}
