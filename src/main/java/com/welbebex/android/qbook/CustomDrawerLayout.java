package com.welbebex.android.qbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welbebex.android.qbook.activities.DrawerController;

/**
 * The drawer layout of the screens that host a DrawerController. The drawer is always locked
 * (open or closed) by the controller, so the layout only has two jobs of its own: touches that
 * start on the main view are passed through to it even while the drawer is open (the page and
 * its menu button stay usable beside the drawer), and Back goes to the controller, which closes
 * an open panel first and then the drawer.
 */
public class CustomDrawerLayout extends DrawerLayout {

	private View noInterceptView;
	private DrawerController drawer;
	private boolean passThrough;

	public CustomDrawerLayout(Context context) {
		super(context);
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setNoInterceptView(View view) {
		this.noInterceptView = view;
	}

	public void setDrawer(DrawerController drawer) {
		this.drawer = drawer;
	}

	/**
	 * The logo in the drawer links to the publisher's website.
	 */
	public void setLogoImageView(ImageView logo) {
		logo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawer != null) {
					drawer.openWebsite();
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The decision is taken on the down event and kept for the whole gesture.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Decided once per gesture: a down on the main view passes through, unless it also
			// lands on child 1, the drawer laid over it.
			passThrough = isOver(noInterceptView, ev) && !isOver(getChildAt(1), ev);
		}
		if (passThrough) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean isOver(View view, MotionEvent ev) {
		// A null or non-VISIBLE view never counts as hit, so before setNoInterceptView the layout
		// behaves like a plain DrawerLayout.
		if (view == null || view.getVisibility() != VISIBLE) {
			return false;
		}
		int[] mine = new int[2];
		int[] its = new int[2];
		getLocationInWindow(mine);
		view.getLocationInWindow(its);
		// Moves the event from this layout's coordinates to the view's; with the layout at x 0,
		// the view at x 300 and a touch at 350, x is 50.
		float x = ev.getX() + mine[0] - its[0];
		float y = ev.getY() + mine[1] - its[1];
		return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Whether Back was consumed is the controller's answer; without a controller the default
		// key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && drawer != null) {
			return drawer.handleBack();
		}
		return super.onKeyUp(keyCode, event);
	}
}
