/*
 * An invisible view that sends a TextBlockFinishedPlaying notice for its own page about one second
 * after auto-play is active on that page. One receiver, registered in the constructor for three
 * actions, schedules or cancels that notice on the shared handler. When the view is created with
 * playing true, the constructor also schedules the notice itself. Detaching from the window
 * cancels pending notices and unregisters the receiver.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressLint("ViewConstructor")
public class AutoPlayView extends View {
	/**
	 * Pending notices live on this handler, so each cancel with removeCallbacksAndMessages(null)
	 * acts on whichever handler is current, including the one assigned on the UI thread in the
	 * constructor.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private final BroadcastReceiver notificationReceiver;
	
	/**
	 * Only intents whose PageNumber extra equals this value schedule a notice, and the notice
	 * carries this value back out.
	 */
	private final int pageNumber;
	
    public AutoPlayView(Context context, int pageNumber, boolean playing) {
        super(context);
        
        this.pageNumber = pageNumber;
        
        /* Invisible view that listens for page changes and auto-play notifications
         * and, after a short delay, sends a text block finished playing notice for its page.
         */
        
        notificationReceiver = new BroadcastReceiver() {
        	@Override
        	public void onReceive(Context context, Intent intent) {
        		String action = intent.getAction();

        		// AutoPlayTurnedOff drops a pending notice.
        		if( "QBookNotification.action.AutoPlayTurnedOff".equals(action) ) {
        			handler.removeCallbacksAndMessages(null);
        		} else if( "QBookNotification.action.PageChanged".equals(action) || 
        			"QBookNotification.action.AutoPlayTurnedOn".equals(action) ) {
        			// A missing extra reads as 0, so only a view for page 0 reacts to an intent
        			// without a page number.
        			int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
        			// A missing flag reads as false, so such an intent schedules nothing.
        			boolean isAutoPlayOn = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);
        			
        			if( isAutoPlayOn && AutoPlayView.this.pageNumber == pageNumber) {
        				// A notice still pending from the constructor is replaced by this one.
        				handler.removeCallbacksAndMessages(null);
        				handler.postDelayed(new Runnable() {
    						@Override
    						public void run() {
    							Intent textBlockFinishedPlaying = new Intent(
    									"QBookNotification.action.TextBlockFinishedPlaying"
    									);
    							textBlockFinishedPlaying.putExtra(
    									"QBookNotification.param.PageNumber", AutoPlayView.this.pageNumber
    									);
    							LocalBroadcastManager.getInstance(getContext()).sendBroadcast(textBlockFinishedPlaying);
    						}
    					}, 1000);
        			}
        		}
        	}	
        };
        
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
		// The same receiver is registered once per action, and the single unregister on detach
		// removes all three registrations.
		broadcaster.registerReceiver(notificationReceiver, new IntentFilter(
				"QBookNotification.action.AutoPlayTurnedOff"
		));
    	broadcaster.registerReceiver(notificationReceiver, new IntentFilter(
    			"QBookNotification.action.AutoPlayTurnedOn"
    	));
    	broadcaster.registerReceiver(notificationReceiver, new IntentFilter(
    			"QBookNotification.action.PageChanged"
    	));
        
        if(playing) {
        	((Activity) context).runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			// The no-argument Handler binds to the looper of the running thread, which is
        			// the UI thread here, and it replaces the field for all later posts and
        			// cancels.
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
    						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(textBlockFinishedPlaying);
    					}
    				}, 1000L); 
        		}
        	});
        }
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Callbacks are cancelled before the receiver is removed, so no notice fires after the
    	// view has left the window.
    	handler.removeCallbacksAndMessages(null);
    	LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(notificationReceiver);
    }
}
