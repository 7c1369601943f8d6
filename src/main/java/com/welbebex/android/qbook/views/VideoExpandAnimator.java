/*
 * Shrinks a VideoView toward one corner of its FrameLayout and grows it back by rewriting its
 * layout width, height and margins on every animation step. setTarget must run first, while the
 * view is at full size, because both animations interpolate between zero and the size and margins
 * it records. The animating and collapsed flags are updated by Handler runnables posted for 50 ms
 * after the 200 ms duration, not by animation callbacks, and they keep collapse and expand from
 * overlapping. Only the four top or bottom, right or left anchor strings move the view; any other
 * anchor string leaves the layout unchanged.
 */
package com.welbebex.android.qbook.views;

import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.VideoView;


/**
 * 
 * Controls the expand and Collapse animations of video playback
 */

public class VideoExpandAnimator {

	/**
	 * True from the start of an animation until the reset runnable fires about durationMs + 50 ms
	 * later.
	 */
	private boolean animating = false;
	/**
	 * Set only by the delayed runnables, so it still reads false while a collapse runs and true
	 * while an expand runs.
	 */
	private boolean collapsed = false;
	private String anchorPosition;

	public VideoView video;
	
	private int targetHeight;
	private int targetWidth;
	private int targetLeft;
	private int targetTop;
	private int durationMs = 200;

	private void  postAnimationReset() {
		// new Handler() binds to the calling thread's Looper, so these methods must be called from
		// a thread that has one, normally the UI thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				animating = false;
				Log.i("Animation", "animationDidEnd: Animation Finished");
			}
		},durationMs+50);
	}
			 
	private void postCollapseDone() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				Log.i("Animation", "collapseDidEnd!!!");
				collapsed = true;
			}
		},durationMs+50);
	}

	private void postExpandDone() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				Log.i("Animation", "expandDidEnd!!!");
				collapsed = false;
				if (video != null) {
					// Playback resumes only after the expand has had time to finish.
					video.start();
				}
			}
		},durationMs+50);
	}		

	/**
	* Method call for collapsing animation
	*/
	
	public void collapse() {
		final VideoView v = video;
		// Only animating is checked; collapsing a view that is already collapsed runs again from
		// the recorded full size.
		if( animating ) {
			Log.i("Animation", "Can't collapse animation happening");
			return;
		}
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				
				// The 20 dp margin is converted to pixels with the view's context and grows with
				// interpolatedTime, so at the end the shrunk view sits that far in from the
				// anchored corner.
				float offset = 20;
				offset = PageThumbAdapter.dpToPx(offset, video.getContext());
				offset *= interpolatedTime;
					
				if( anchorPosition.equals("min_button;top;right") || anchorPosition.equals("min_button;top;left") ) {
					// For top-right with targetWidth 400, targetLeft 100 and the 20 dp coming to
					// 40 px: at time 0.5 the width is 200 and leftMargin is 100 + 200 − 20 = 280;
					// at time 1 the width is 0 and leftMargin is 100 + 400 − 40 = 460.
					float newW = targetWidth - (int)(targetWidth * interpolatedTime);
					float newH = targetHeight - (int)(targetHeight * interpolatedTime);
					// The params are changed in place and only take effect through the
					// requestLayout at the end of the step.
					v.getLayoutParams().width = (int)newW;
					v.getLayoutParams().height = (int)newH;
					
					if( anchorPosition.equals("min_button;top;right")) {
						((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).leftMargin = (int)( targetLeft + (targetWidth - newW ) - offset);
						((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).topMargin = (int)( targetTop + (offset));
					} else {
						((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).leftMargin = (int)( targetLeft + (offset));
						((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).topMargin = (int)( targetTop + (offset));
					}
				} else if( anchorPosition.equals("min_button;bottom;right") || anchorPosition.equals("min_button;bottom;left") ) {
					float newW = targetWidth - (int)(targetWidth * interpolatedTime);
					float newH = targetHeight - (int)(targetHeight * interpolatedTime);
					v.getLayoutParams().width = (int)newW;
					v.getLayoutParams().height = (int)newH;
					if( anchorPosition.equals("min_button;bottom;right")) {
						((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).leftMargin = (int)( targetLeft + (targetWidth - newW) - offset);
						((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).topMargin = (int)( targetTop +(targetHeight - newH) - offset);
					} else {
						((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).leftMargin = (int)( targetLeft + (offset));
						((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).topMargin = (int)( targetTop + (targetHeight - newH) - offset);
					}
				}
				v.requestLayout();
			}
				
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
			 
		// The delayed runnables are posted right after the animation is started, so their timing
		// counts from here.
		animating = true;
		a.setDuration(durationMs);
		v.clearAnimation();
		v.startAnimation(a);
		postAnimationReset();
		postCollapseDone();
		Log.i("Animation", "Collapse Animation Started");
	}
	
	/**
	* 
	* Expand view call for expansion. call only if it is collapsed
	*/
		
	public void expand() {
		if(collapsed && !animating ) {
			final VideoView v = video;
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// Expand runs collapse in reverse: size grows from 0 to the target while the
					// offset shrinks from its full value to 0, so at time 1 the margins equal
					// targetLeft and targetTop exactly.
					float fullOffset = PageThumbAdapter.dpToPx(20f, video.getContext());
					float offset = fullOffset*interpolatedTime;
						
					if( anchorPosition.equals("min_button;top;right") || anchorPosition.equals("min_button;top;left") ) {
						float newW = (int)(targetWidth * interpolatedTime);
						float newH = (int)(targetHeight * interpolatedTime);
						v.getLayoutParams().width = (int)newW;
						v.getLayoutParams().height = (int)newH;
							
						if( anchorPosition.equals("min_button;top;right")) {
							((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).leftMargin = (int)( targetLeft + (targetWidth - newW ) - (fullOffset-offset));
							((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).topMargin = (int)( targetTop + (fullOffset-offset));
						} else {
							((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).leftMargin = (int)( targetLeft + (fullOffset-offset));
							((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).topMargin = (int)( targetTop + (fullOffset-offset));
						}
					} else if( anchorPosition.equals("min_button;bottom;right") || anchorPosition.equals("min_button;bottom;left") ) {
						float newW = (int)(targetWidth * interpolatedTime);
						float newH = (int)(targetHeight * interpolatedTime);
						v.getLayoutParams().width = (int)newW;
						v.getLayoutParams().height = (int)newH;
						((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).topMargin = (int)( targetTop + (targetHeight - newH) - (fullOffset-offset));
						if( anchorPosition.equals("min_button;bottom;right") ) {
							((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).leftMargin = (int)( targetLeft + (targetWidth - newW ) - (fullOffset-offset));
						} else {
							((android.widget.FrameLayout.LayoutParams)v.getLayoutParams()).leftMargin = (int)( targetLeft + (fullOffset-offset));
						}
					}
					v.requestLayout();
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			animating = true;
			a.setDuration(durationMs);
			v.clearAnimation();
			v.startAnimation(a);
			postAnimationReset();
			postExpandDone();
			Log.i("Animation", "Expand Animation Started");
			
		} else {
			if( !collapsed ) {
				Log.i("Animation", "Can't expand not collapsed");
			}
			if( animating ) {
				Log.i("Animation", "Can't expand animation happening");
			}
		}
	}

	/**
	 * Reports the flag as last set by a delayed runnable, not the current on-screen size.
	 */
	public boolean isCollapsed() {
		return collapsed;
	}

	/**
	*
	* Preset the Animation parameters
	* Based on anchor position given in the anchorPosition string
	 * The video width and height and left and top are preset before animating
	 */


	public void setTarget( VideoView v, String anchorPosition) {
		Log.i("Animation", "Animation Object prepared");
		// The cast requires the view to sit in a FrameLayout; any other params type throws
		// ClassCastException.
		android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams)v.getLayoutParams();
		// The recorded values are whatever the params hold at call time, so calling this on a
		// collapsed view records a zero size.
		targetHeight = lp.height;
		targetWidth = lp.width;
		targetLeft = lp.leftMargin;
		targetTop = lp.topMargin;
		video = v;
		this.anchorPosition = anchorPosition;
	}
}
