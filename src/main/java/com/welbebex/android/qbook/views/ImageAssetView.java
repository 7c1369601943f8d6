/*
 * An image view that shows an ImageAsset's bitmap as its background and never draws content of its
 * own. setAssets loads the primary bitmap and shows it, and keeps an optional secondary bitmap.
 * toggleBackground swaps between the two only when both are loaded. Detaching recycles both
 * bitmaps, so toggling does nothing until setAssets runs again.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.welbebex.android.qbook.model.ImageAsset;

public class ImageAssetView extends androidx.appcompat.widget.AppCompatImageView {

	protected ImageAsset asset = null;
	protected Bitmap primaryBitmap = null;
	protected Bitmap secondaryBitmap = null;
	/**
	 * Tracks which bitmap is in the background, and toggleBackground flips it.
	 */
	public boolean showingSecondary = false;

	public ImageAssetView(Context context, final ImageAsset primary, final ImageAsset secondary) {
		super(context);
		setAssets(primary, secondary);
	}

	protected void clearBitmaps() {
		Log.d("ImageAssetView", "Clear background");
		// The background is cleared only when a primary bitmap was held.
		if (primaryBitmap != null) {
			primaryBitmap.recycle();
			primaryBitmap = null;
			setBackgroundDrawable(null);
		}
		if( secondaryBitmap != null ) {
			secondaryBitmap.recycle();
			secondaryBitmap = null;
		}
	}

	protected void loadBitmap(ImageAsset imageAsset, boolean primary) {
		if( primary ) {
			primaryBitmap = imageAsset.getBitmap();
		}
		else{
			secondaryBitmap = imageAsset.getBitmap();
		} 
		if( primary )
			setBackgroundBitmap(primaryBitmap);
	}

	public void setAssets(final ImageAsset primary, final ImageAsset secondary) {
		asset = primary;
		// The primary image is the one shown again.
		showingSecondary = false;
		loadBitmap(primary,true);
		// With no secondary asset, any secondary bitmap from an earlier call stays in the field.
		if( secondary != null )
			loadBitmap(secondary, false);
		setWillNotDraw(true); // the view is just a background, it does not
		// have to be drawn

	}
	
	public void toggleBackground() {
		// Nothing happens unless both bitmaps are loaded, for example after detach or with no
		// secondary asset.
		if( primaryBitmap != null && secondaryBitmap != null ) {
			Log.d("Happy", "Both are not null: " );
			if( showingSecondary ) {
				showingSecondary = false;
				setBackground(null);
				setBackground(new BitmapDrawable(
						getResources(),
						primaryBitmap));
			} else {

				showingSecondary = true;
				setBackground(null);
				setBackground(new BitmapDrawable(
						getResources(),
						secondaryBitmap));

			}
		}
	}


	public ImageAssetView(Context context, final ImageAsset primary) {
		super(context);
		setAssets(primary, null);

	}

	/**
	 * Loads nothing; the view shows no background until setAssets is called.
	 */
	public ImageAssetView(Context context) {
		super(context);
	}

	public ImageAsset getAsset() {
		return asset;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		clearBitmaps();
	}

	/**
	 * Only replaces the asset reference; the bitmaps and background stay as they were.
	 */
	public void setAsset(ImageAsset asset) {
		this.asset = asset;
	}

	/**
	 * The parameter hides the field of the same name, so whatever bitmap is passed is wrapped and
	 * shown.
	 */
	protected void setBackgroundBitmap(Bitmap primaryBitmap) {
		setBackground(new BitmapDrawable(getResources(), primaryBitmap));
	}

}
