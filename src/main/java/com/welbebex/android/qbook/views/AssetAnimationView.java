/*
 * Plays an element's image sequence frame by frame inside the page. The constructor decodes the
 * first image right away as a placeholder and starts an AsyncTask that fills frames in the
 * background. It also listens for page-change and window-open broadcasts. Drawing is the playback
 * loop: each onDraw while playing shows frames[frameIndex], advances the index and schedules the
 * next redraw with postInvalidateDelayed, so startPlayback only has to set playing and invalidate
 * once. stopPlayback, clicks, onLayout and the receiver all steer the same playing, looping and
 * frameIndex fields.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.model.AnimationTimeline;
import com.welbebex.android.qbook.model.ImageAsset;
import com.welbebex.android.qbook.model.LinkItem;
import com.welbebex.android.qbook.model.PlaybackSettings;

import java.util.List;

public class AssetAnimationView extends ImageAssetView implements View.OnClickListener {
	
	private AnimationTimeline timeline = null;
	private LinkItem playable = null;
	private List<ImageAsset> frameSources = null;
	/**
	 * Filled slot by slot from the loading task's background thread and read in onDraw, so a slot
	 * can still be null when drawn; onDraw then skips it.
	 */
	public Bitmap[] frames;
	private int frameIndex = 0;
	private int frameCount = 0;
	private int loopDelayMs = 0;
	private int frameDelayMs = 0;
	private boolean playing = false;
	/**
	 * Decoded in the constructor and drawn instead of frames until the first playing draw recycles
	 * it; after that it stays null.
	 */
	private Bitmap startFrame = null;
	private boolean looping = false;
	private final BroadcastReceiver pageReceiver;	
	private PlaybackSettings element;
	private int elementId;
	private String identifier;
	private final int pageNumber;
	
	public String getIdentifier() {
		return this.identifier;
	}
	
	public boolean isAutoPlay() {
		return this.timeline.isAutoPlay();
	}
	
	public boolean isLooping() {
		return this.looping;
	}
	
	public void startPlayback() {
		this.frameIndex = 0;
		this.playing = true;
		if( startFrame == null ) {
			Log.w("AssetAnimationView", "StartFrame is NULL");
		} else {
			Log.w("AssetAnimationView", "StartFrame is not NULL");
		}

		// stopPlayback may have set willNotDraw, and without onDraw nothing advances the frames,
		// so drawing is switched back on before the first invalidate.
		this.setWillNotDraw(false);
		this.invalidate();
	}
	
	public void stopPlayback() {
		// The invalidate is only queued, so the redraw runs after playing is false and shows the
		// current frame without advancing or scheduling another.
		this.invalidate();
		this.playing = false;
		this.looping = false;
		
		// Autoplaying elements keep onDraw running after a stop, so their current frame is still
		// painted.
		if( !this.isAutoPlay() ) {
			this.setWillNotDraw(true);
		}
	}

	public AssetAnimationView( Context context, PlaybackSettings asset, double renderScale ) {
		super(context);
		
		this.element=asset;
		
		this.elementId= asset.getId();
		
		this.setBackgroundColor(Color.TRANSPARENT);
		
		this.frameSources = asset.getAssets();
		// The element must carry at least one timeline, one link and one image asset; only the
		// first timeline and first link are used.
		this.timeline = asset.getTimelines().get(0);
		this.playable = asset.getLinks().get(0);
		this.pageNumber = asset.getPage().getNumber();
		Log.d("Anim:","Playable: "+this.playable.isPlayable());
		
		this.frames = new Bitmap[asset.getAssets().size()];
		this.looping = this.timeline.isLooping();
		
		this.identifier = asset.getName();
		
		// frameCount is set before the task starts, since the task's loop reads it.
		this.frameCount = this.frameSources.size();
		new AssetLoadTask(getContext(),this,asset).execute();
		
		
		
		this.pageReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("QBookNotification.action.PageChanged".equals(action)) {
					
					int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
					// Leaving this element's page stops and rewinds it; a missing page extra
					// counts as page 0.
					if (pageNumber != AssetAnimationView.this.pageNumber) {
						stopPlayback();
						AssetAnimationView.this.frameIndex = 0;
					}
					
					// Arriving on this page restarts only autoplay timelines, from the first
					// frame.
					if (pageNumber == AssetAnimationView.this.pageNumber && AssetAnimationView.this.timeline.isAutoPlay()) {
						AssetAnimationView.this.frameIndex = 0;
						AssetAnimationView.this.startPlayback();
					}
				}
				else if ("QBookNotification.action.ActivityWindowWillOpen".equals(action)) {
					stopPlayback();
					AssetAnimationView.this.frameIndex = 0;
				}
			}
		};

		LocalBroadcastManager.getInstance(context).registerReceiver(this.pageReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
		LocalBroadcastManager.getInstance(context).registerReceiver(this.pageReceiver, new IntentFilter("QBookNotification.action.ActivityWindowWillOpen"));
		

		// Both delays are timeline values scaled by 1000/90 and rounded: a loop delay of 45 gives
		// 45 × 1000 / 90 = 500 ms, an interval of 9 gives 100 ms.
		this.loopDelayMs = (int)Math.round((this.timeline.getLoopDelay() * 1000.0 / 90.0)); 
		
		this.frameDelayMs = (int)Math.round((this.timeline.getFrameInterval() * 1000.0 / 90.0));

		Log.d("Anim:","Frame Interval: "+this.frameDelayMs);
		
		// A playable link turns off auto-looping, so onLayout does not start the animation and it
		// starts from onClick instead.
		if (this.playable.isPlayable()) {
			this.looping = false;
		}
		
		// Scaled by renderScale and decoded on the calling thread, so something is drawn before
		// the loading task has produced any frames.
		ImageAsset firstFrame = asset.getAssets().get(0);
		firstFrame.setScale(renderScale);
		this.startFrame = firstFrame.getBitmap((int)asset.getWidth(), (int)asset.getHeight());
		
		this.setWillNotDraw(false);
	}

	@Override
	public void onClick(View clickedView) {
		Log.w("AssetAnimationView", "onClick BASIC INTERACTION not implemented");
		if (this.playing) {
			Log.w("AssetAnimationView","Running true");
			this.stopPlayback();
		}

		if (this.playable.isPlayable()) {
			this.setBackgroundColor(Color.TRANSPARENT);
			this.startPlayback();
		} else {
			Log.w("AssetAnimationView", "BASIC INTERACTION not implemented");
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(this.pageReceiver);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		
		// Every bitmap is stretched to the element's width and height, whatever its own size.
		Rect dest = new Rect(0, 0, (int)this.element.getWidth(),(int)this.element.getHeight());
		
		if( this.startFrame == null ) {
			Bitmap bmp = frames[ this.frameIndex ];
			if( bmp != null && !bmp.isRecycled()) {
				Rect src = new Rect(0,0, bmp.getWidth(), bmp.getHeight());
				canvas.drawBitmap(bmp, src, dest, null);
			}
		} else {
			Rect src = new Rect(0,0, this.startFrame.getWidth(), this.startFrame.getHeight());
			canvas.drawBitmap(this.startFrame, src, dest, null);
		}
		
		if( this.playing ) {
			// With three frames, the draws of index 0 and 1 schedule the next after frameDelayMs;
			// the draw of index 2 brings the index to 3, then a looping timeline restarts at 0
			// after loopDelayMs, a holding one stays on index 2, and any other rewinds to 0 and
			// schedules nothing.
			this.frameIndex++;
			if( this.frameIndex == this.frameCount ) {
				this.frameIndex = 0;
				this.playing = false;
				this.looping = false;
				
				if (this.timeline.isLooping()) {
					this.playing = true;
					this.postInvalidateDelayed( this.loopDelayMs );
				} else if ( this.timeline.isHoldingLastFrame() ) {
					// The frame just drawn was the last one, so keeping the index on it makes
					// later redraws repeat it instead of showing the first frame.
					this.frameIndex = this.frameCount - 1;
				} else {				
					this.frameIndex = 0;
				}
			} else {
				this.postInvalidateDelayed( this.frameDelayMs );
			}
			
			 // Once real frames play, the placeholder is freed; from then on frame 0 comes from
			 // frames and stays blank if not yet loaded.
			 if( this.startFrame != null ) {
				 this.startFrame.recycle();
				 this.startFrame = null;
			 }
		}
	}	
		
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		Log.d("AssetAnimationView", "onLayout: Elementid: "+ this.elementId + ",isLooping: " + this.looping);
		// looping is true only for looping timelines without a playable link, and stopPlayback
		// clears it, so later layouts do not restart a stopped animation.
		if (this.looping) {
			this.startPlayback();
		}
	}

private class AssetLoadTask extends AsyncTask<Context, Integer, String> {

		
		AssetAnimationView view; 
		PlaybackSettings asset;
		
	    public AssetLoadTask(Context context, AssetAnimationView view,PlaybackSettings asset) {
	    	this.view=view;
	    	this.asset=asset;
	    	
	    	
	    }
	    protected String doInBackground(Context... params) {	    	
	    	Log.d("Anim:", "Coming here: ");
	    	// Decodes frames in order at the element's size into the outer frames array, so onDraw
	    	// can show early frames while later ones are still loading.
	    	for (int i= 0;i<AssetAnimationView.this.frameCount;i++) {

	    		Log.d("Anim:", "Coming here: "+i);
	    		AssetAnimationView.this.frames[i] = this.view.frameSources.get(i).getBitmap((int)this.asset.getWidth(), (int)this.asset.getHeight());

	    		
	    		
	    	}
	    	return "OK";
	    }
	    /**
	     * Runs on the UI thread but only logs; no code waits for loading to finish.
	     */
	    protected void onPostExecute(String result) {
	    	Log.i("TAG", "finished installation thread");
	    }

	}

}
