package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.database.Cursor;

import com.welbebex.android.qbook.activities.DrawerController;

/**
 * The drawer's thumbnail list: one row per row of the host's queryPages cursor (_id is the page
 * number, column 3 the thumbnail bytes). The host handles the row clicks.
 */
public class ThumbnailAdapter extends PageThumbAdapter
{
	/** Width of the thumbnail column in dp: a thumbnail and the row's padding. */
	public static int defaultWidth = thumbWidth + 20;

	public ThumbnailAdapter(Activity activity, Cursor cursor, DrawerController drawer)
	{
		super(activity);
		// cursor is a static field of PageThumbAdapter shared by every adapter, so a new adapter
		// replaces the cursor of any earlier one.
		PageThumbAdapter.cursor = cursor;
	}

	/**
	 * The thumbnail column's width in pixels for a width in dp.
	 */
	public static int getListWidth(int width, Activity activity)
	{
		return dpToPx(width, activity);
	}

	/**
	 * The row id is the page number the row shows.
	 */
	@Override
	public long getItemId(int position)
	{
		PageThumbAdapter.cursor.moveToPosition(position);
		// Column 0 is _id, the page number.
		return PageThumbAdapter.cursor.getLong(0);
	}
}
