package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Invisible view tied to one page; it only listens for notifications through LocalBroadcastManager
 * and is constructed with the page number rather than inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class AutoPlayView extends View {
	private Handler handler;
	private final BroadcastReceiver notificationReceiver;
	
	private final int pageNumber;
	
    public AutoPlayView(Context context, int pageNumber, boolean playing) {
        super(context);
        
        this.pageNumber = pageNumber;
        
        /* Invisible view that listens for page changes and auto-play notifications
         * and, after a short delay, builds a text block finished playing intent for its page.
         */
        
        notificationReceiver = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		String action = intent.getAction();

        		// Compared by reference, so only action strings that are the same interned
        		// instance match; AutoPlayTurnedOff is received but falls through here.
        		if( "QBookNotification.action.PageChanged" ==  action || 
        			"QBookNotification.action.AutoPlayTurnedOn" == action ) {
        			// A missing page number reads as 0, so this only matches a view created for
        			// page 0.
        			int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
        			boolean isAutoPlayOn = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);
        			
        			if( isAutoPlayOn && AutoPlayView.this.pageNumber == pageNumber) {
        				// handler is only assigned when the view was created with playing true, so
        				// this post needs that constructor path to have run first.
        				handler.postDelayed(new Runnable() {
    						@Override
    						public void run() {
    							// The intent is built but never broadcast in either delayed task.
    							Intent textBlockFinishedPlaying = new Intent(
    									"QBookNotification.action.TextBlockFinishedPlaying"
    									);
    							textBlockFinishedPlaying.putExtra(
    									"QBookNotification.param.PageNumber", AutoPlayView.this.pageNumber
    									);
    						}
    					}, 1000);
        			}
        		}
        	}	
        };
        
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
		broadcaster.registerReceiver(notificationReceiver, new IntentFilter(
				"QBookNotification.action.AutoPlayTurnedOff"
		));
    	broadcaster.registerReceiver(notificationReceiver, new IntentFilter(
    			"QBookNotification.action.AutoPlayTurnedOn"
    	));
    	broadcaster.registerReceiver(notificationReceiver, new IntentFilter(
    			"QBookNotification.action.PageChanged"
    	));
        
        // The handler is created inside runOnUiThread so it binds to the main looper; this
        // requires the context to be an Activity.
        if(playing) {
        	((Activity) context).runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			handler = new Handler();
    				handler.postDelayed(new Runnable() {
    					@Override
    					public void run() {
    						Intent textBlockFinishedPlaying = new Intent(
    								"QBookNotification.action.TextBlockFinishedPlaying"
    						);
    						textBlockFinishedPlaying.putExtra(
    								"QBookNotification.param.PageNumber", AutoPlayView.this.pageNumber
    						);
    					}
    				}, 1000L); 
        		}
        	});
        }
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// One unregister call removes the receiver from all three filters registered in the
    	// constructor.
    	LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(notificationReceiver);
    }
}
