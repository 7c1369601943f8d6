package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * First step of the 3-2-1 countdown: when "3" has faded out, "2" is shown and fades out in turn.
 * countdownView1 is the last image ("1"), which CountdownEndListener hides at the end.
 */
class CountdownListener extends AnimatorListenerAdapter {
	/**
	 * Package-visible so the next listener in the chain reads the views through this one.
	 */
	final RecordActivity activity;
	final ImageView countdownView3;
	final ImageView countdownView2;
	final View countdownView1;
	final FrameLayout frame;
	final Context context;

	CountdownListener(RecordActivity activity, ImageView countdownView3, ImageView countdownView2,
			ImageView countdownView1, FrameLayout frame, Context context) {
		this.activity = activity;
		this.countdownView3 = countdownView3;
		this.countdownView2 = countdownView2;
		this.countdownView1 = countdownView1;
		this.frame = frame;
		this.context = context;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// INVISIBLE keeps the image's space in the layout.
		countdownView3.setVisibility(View.INVISIBLE);
		countdownView2.setVisibility(View.VISIBLE);
		// "2" fades over 1000 ms like "3"; NextCountdownListener takes the step after it.
		countdownView2.animate().setDuration(1000).alpha(0.0f)
		.setListener(new NextCountdownListener(this));
	}
}
