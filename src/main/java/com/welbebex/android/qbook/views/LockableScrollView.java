package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be switched off. While locked, touches go to its children.
 */
public class LockableScrollView extends ScrollView 
{ 

   // true if we can scroll (not locked) 
   // false if we cannot scroll (locked) 
   private boolean scrollingEnabled = true; 

   public LockableScrollView (Context context) 
   { 
      super (context); 
   }

   @Override 
   public boolean onInterceptTouchEvent (MotionEvent ev) 
   { 
      if (!scrollingEnabled) 
      { 
         // if scrolling is locked, do not intercept the event 
         return false; 
      } 

      return super.onInterceptTouchEvent (ev); 
   }

   @Override 
   public boolean onTouchEvent (MotionEvent ev) 
   { 
      // Don't do anything with touch events if scrolling is disabled
	   if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	        // While locked, returning false on ACTION_DOWN means this view gets no further events
	        // from that gesture.
	        // If scrolling is not enabled we can ignore the ActionDown event as it
	        // enables the screen from receiving later MotionEvent
	        return scrollingEnabled && super.onTouchEvent(ev);
	    } 

	   return super.onTouchEvent(ev); 
      
   }

   public void setScrollingEnabled (boolean scrollingEnabled) 
   { 
      this.scrollingEnabled = scrollingEnabled;
   } 
}
