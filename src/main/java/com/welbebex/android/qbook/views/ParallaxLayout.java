/*
 * Image view that tilts and shifts itself to follow rotation values sent as local broadcasts. The
 * receiver clamps pitch and roll and turns them into target margin offsets scaled by
 * parallaxIntensity. Each onDraw then steps the current rotation and offsets one unit toward those
 * targets. It applies them as margins and as 3D rotation about the view's centre. The layout
 * params must be FrameLayout params, and the margins at the first draw are the base for every
 * offset.
 */
package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.model.ImageAsset;

public class ParallaxLayout extends ImageAssetView
{


	/**
	 * Clamp limits in degrees: pitch stays within ±10 and roll within ±6.
	 */
	private int maxRotationPitch = 10;
	private int maxRotationRoll = 6;
	/**
	 * With the default 0, margins never shift and only the rotation follows the broadcasts.
	 */
	private int parallaxIntensity = 0;

	private float rotationPitch = 0;
	private float rotationRoll = 0;
	private int currentRotationX = 0;
	private int currentRotationY = 0;
	
	private int baseLeftMargin = 0;
	private int baseTopMargin = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	private int leftMarginAdjust = 0;
	private int topMarginAdjust = 0;
	private boolean initialized = false;

	private BroadcastReceiver parallaxReceiver = null;

	@SuppressWarnings("deprecation")
	public ParallaxLayout(Context context, ImageAsset imageAsset)
	{
		super(context, imageAsset);

		// Inside the anonymous receiver, this would mean the receiver, so the view is captured
		// here.
		final ParallaxLayout self = this;

		this.parallaxReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{

				float pitch = intent.getFloatExtra("rotationPitch", 0);
				float roll = intent.getFloatExtra("rotationRoll", 0);

				self.setRotationPitch(pitch);
				self.setRotationRoll(roll);

				self.invalidate();
			}
		};

		// Registered against the given context; onDetachedFromWindow unregisters it.
		LocalBroadcastManager.getInstance(context).registerReceiver(this.parallaxReceiver, new IntentFilter("QBookNotification.action.ParallaxMoving"));
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.parallaxReceiver);
	}

	public int getParallaxIntensity()
	{
		return parallaxIntensity;
	}

	protected void onDraw(Canvas canvas)
	{
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
		// Base margins are taken once, so offsets add to the original layout and not to margins
		// already shifted.
		if (! this.initialized)
		{
			this.baseLeftMargin = layoutParams.leftMargin;
			this.baseTopMargin = layoutParams.topMargin;
			this.initialized = true;
		}
		
		// Each pass moves at most one degree and one pixel per axis: pitch 7.5 truncates to 7, so
		// currentRotationX goes 0, 1, … 7 over seven passes.
		if ((int) this.rotationPitch > this.currentRotationX) this.currentRotationX++;
		if ((int) this.rotationRoll > this.currentRotationY) this.currentRotationY++;
		if ((int) this.rotationPitch < this.currentRotationX) this.currentRotationX--;
		if ((int) this.rotationRoll < this.currentRotationY) this.currentRotationY--;
		if (this.leftMarginAdjust > this.offsetX) this.offsetX++;
		if (this.leftMarginAdjust < this.offsetX) this.offsetX--;
		if (this.topMarginAdjust > this.offsetY) this.offsetY++;
		if (this.topMarginAdjust < this.offsetY) this.offsetY--;

		layoutParams.leftMargin = this.baseLeftMargin + this.offsetX;				
		layoutParams.topMargin = this.baseTopMargin + this.offsetY;
		setLayoutParams(layoutParams);

		// The pivot is the centre, so the image tilts in place.
		this.setPivotX(this.getWidth() / 2);
		this.setPivotY(this.getHeight() / 2);

		this.setRotationX(this.currentRotationX);
		this.setRotationY(this.currentRotationY);
	}

	public void setLeftMarginAdjust(int leftMarginAdjust)
	{
		// Replaced by the next pitch broadcast, which recomputes it.
		this.leftMarginAdjust = leftMarginAdjust;
	}

	public void setParallaxIntensity(int parallaxIntensity)
	{
		this.parallaxIntensity = parallaxIntensity;
	}

	public void setRotationPitch(float rotationPitch)
	{
		if (rotationPitch > this.maxRotationPitch) rotationPitch = this.maxRotationPitch;
		else if (rotationPitch < -this.maxRotationPitch) rotationPitch = -this.maxRotationPitch;
		this.rotationPitch = rotationPitch;
		
		// Pitch 6 with intensity 2 gives 6/3*2 = 4, negated to -4, so the view shifts left as
		// pitch rises.
		this.leftMarginAdjust = (int) (rotationPitch/3 * parallaxIntensity * -1);
	}

	public void setRotationRoll(float rotationRoll)
	{
		if (rotationRoll > this.maxRotationRoll) rotationRoll = this.maxRotationRoll;
		else if (rotationRoll < -this.maxRotationRoll) rotationRoll = -this.maxRotationRoll;
		this.rotationRoll = rotationRoll;

		// Roll 4 with intensity 2 gives 4/2*2 = 4 px downward; roll is not negated.
		this.topMarginAdjust = (int) (rotationRoll/2 * parallaxIntensity);
	}

	public void setTopMarginAdjust(int topMarginAdjust)
	{
		// Replaced by the next roll broadcast, which recomputes it.
		this.topMarginAdjust = topMarginAdjust;
	}

}
