/*
 * List adapter that shows one page thumbnail per row of a cursor held in a static field shared by
 * all instances. getCount reads the cursor's row count. createItemView moves the cursor to the
 * row, decodes column 3 as an image and scales it to a fixed dp size. When no bitmap results, it
 * shows an orientation-specific placeholder instead. The cursor must be assigned before the list
 * asks for rows, and the context must be an Activity.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.welbebex.android.qbook.TKW0001.R;

public class PageThumbAdapter extends ArrayAdapter<String>
{
	static Cursor cursor = null;
	Context context;

	/**
	 * Thumbnail size in dp; dpToPx converts it for the screen density.
	 */
	public static int thumbWidth = 100;
	public static int thumbHeight = 126;

	private static class ThumbTag
	{
	};
	
	private int selectedPage;
	
	public static int dpToPx(float dp, Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// px = dp × densityDpi / 160: 100 dp at 320 dpi gives 200 px, and 126 dp gives 252 px.
		return (int) (dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	private Bitmap decodeBitmap(byte[] byteArray, ViewGroup parent)
	{		
            
		if (byteArray != null)
		{			
			// BitmapFactory returns null for data it cannot decode, which also leads to the
			// placeholder.
			return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		}
		else {
			return null;
		}
	}

	@SuppressLint("NewApi")
	private View createItemView(int index, ViewGroup parent)
	{
		ThumbTag thumbTag = new ThumbTag();

		LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
		View rowView = layoutInflater.inflate(R.layout.drawer_layout_painting, null);
		Log.d("Gravity:", "****Here in Set up Thumbnail of PageThumbadapter:" );
		ImageView imageView = (ImageView) rowView.findViewById(R.id.Drawer_ImageView);
		ImageView selectedMark = (ImageView) rowView.findViewById(R.id.SelectedImage);
		imageView.setId(index);
		

		// Moves the shared cursor, so after this call its position is the last row built.
		PageThumbAdapter.cursor.moveToPosition(index);
		Bitmap bitmap = decodeBitmap(PageThumbAdapter.cursor.getBlob(3), parent);
		if (bitmap != null)
		{	
			Log.d("Gravity:", "Bitmap != null");
		
				// The decoded bitmap is recycled once the scaled copy exists; one that already has the
				// size is shown itself.
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dpToPx(thumbWidth, context), dpToPx(thumbHeight, context), false);
				imageView.setImageBitmap(scaled);	
				if (scaled != bitmap) bitmap.recycle();
		}
		else
		{	
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.d("Gravity:", "Bitmap == null");
				imageView.setBackgroundResource(R.drawable.endpage_thumb_portrait);
			} else {
			imageView.setBackgroundResource(R.drawable.endpage_thumb_landscape);
			}
		}
		// The selection mark is decided when a row is built; setSelectedPage alone does not change
		// rows already shown.
		if (index == selectedPage) {
			selectedMark.setVisibility(View.VISIBLE);
			selectedMark.bringToFront();
		} else {
			selectedMark.setVisibility(View.GONE);
		}


		rowView.setTag(thumbTag);
		return rowView;
	}
	
	
	public void setSelectedPage(int selectedPage) {
		this.selectedPage = selectedPage;
	}

	@Override
	public int getCount()
	{
		return PageThumbAdapter.cursor.getCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.d("Gravity:", "*** GetView() of PageThumbadapter" + position);
		if (position <= 0) {
			Log.d("Debug","This is the last page");
		}
		if (convertView == null)
		{
			convertView = createItemView(position, parent);
		} else
		{
			// A recycled row is kept only if its id equals the position; otherwise a new row is
			// inflated.
			if (convertView.getId() != position)
			{
				convertView = createItemView(position, parent);
			}
		}
		return convertView;
	}

	/**
	 * Rows are built by createItemView, so no row resource is given (0).
	 */
	protected PageThumbAdapter(Context context)
	{
		super(context, 0);
		this.context = context;
	}

}
