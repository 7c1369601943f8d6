/*
 * Drawer menu of five fixed icon buttons for the painting screen. Each button's tag is a
 * "NAME:STATE" string that holds both its identity and its on/off state. onClick reads the prefix
 * to call the matching PaintActivity action. Only the PAINT button toggles its state and icon.
 * Rows themselves are disabled, so clicks arrive only through the image listeners set in
 * createItemView.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.menu.MenuPanelAdapter;

import java.util.Hashtable;

public class PaintDrawerAdapter extends BaseMenuAdapter implements View.OnClickListener, MenuPanelAdapter
{

	PaintActivity activity;

	Hashtable<String, ImageView> viewsByTag;

	public PaintDrawerAdapter(PaintActivity activity)
	{
		super(activity, R.layout.drawer_menu_landscape_layout);

		this.activity = activity;

		viewsByTag = new Hashtable<String, ImageView>();
	}

	private boolean isOff(String tag)
	{
		// Returns the state after the colon, so "PAINT:OFF" gives true; every tag must keep the
		// NAME:STATE form or the index fails.
		String[] words = tag.split(":");
		return words[1].equalsIgnoreCase("OFF");
	}

	@SuppressLint("NewApi")
	private View createItemView(int position, ViewGroup parent)
	{
		MenuTag tag = new MenuTag();
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View rowView = layoutInflater.inflate(R.layout.drawer_menu_paint, null);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.Drawer_Menu_Landscape_ImageView1);
		imageView.setOnClickListener(this);
		// getCount limits positions to 0–4, one per button.
		switch (position)
		{
		case 0:
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			// Pushes the first button 100 dp, converted to pixels, below the top of its row.
			layoutParams.topMargin = PageThumbAdapter.dpToPx(100, activity);
			imageView.setBackgroundResource(R.drawable.hamburger);
			imageView.setTag("BACK".concat(":").concat("ON"));
			break;
		case 1:
			imageView.setBackgroundResource(R.drawable.paint);
			imageView.setTag("PAINT".concat(":").concat("OFF"));
			break;
		case 2:
			imageView.setBackgroundResource(R.drawable.undo);
			imageView.setTag("UNDO".concat(":").concat("OFF"));
			break;
		case 3:
			imageView.setBackgroundResource(R.drawable.share);
			imageView.setTag("SHARE".concat(":").concat("OFF"));
			break;
		case 4:
			imageView.setBackgroundResource(R.drawable.trash);
			imageView.setTag("DELETE".concat(":").concat("OFF"));
			break;
		}
		rowView.setTag(tag);
		return rowView;
	}

	private void applyState(ImageView imageView, String tagStatus, int resourceId)
	{
		imageView.setTag(tagStatus);
		imageView.setBackgroundResource(resourceId);
	}

	@Override
	public void updateState(ImageView imageView, Boolean turnOn)
	{
		String tagStatus =(String) imageView.getTag();
		// A null request toggles: "PAINT:OFF" yields turnOn true and becomes "PAINT:ON" with the
		// paint_on icon.
		if (turnOn == null)
		{
			turnOn = isOff(tagStatus);
		}
		// Only PAINT has an on state; other tags are left as they are.
		if (tagStatus.startsWith("PAINT"))
		{
			if (turnOn)
				applyState(imageView, tagStatus.replace("OFF", "ON"), R.drawable.paint_on);
			else
				applyState(imageView, tagStatus.replace("ON", "OFF"), R.drawable.paint);
		}

	}

	@Override
	public Hashtable<String, ImageView> getButtons()
	{
		return viewsByTag;
	}

	public void refreshState(ImageView imageView)
	{
		updateState(imageView, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = createItemView(position, parent);
		} else
		{
			if (convertView.getId() != position)
			{
				convertView = createItemView(position, parent);
			}
		}
		return convertView;
	}

	@Override
	public void onClick(View v)
	{
		ImageView imageView = (ImageView) v;
		String tagStatus = (String) v.getTag();
		// Read before refreshState flips the tag, so it already equals the new state: "PAINT:OFF"
		// turns the tag to ON and enables the panel.
		boolean turnOn = isOff(tagStatus);
		if (tagStatus.startsWith("PAINT"))
		{
			refreshState(imageView);
			activity.setPanelEnabled(turnOn);
		}
		if (tagStatus.startsWith("BACK"))
		{
			activity.resetPanel();
		}
		if (tagStatus.startsWith("DELETE"))
		{
			
			activity.showRemoveDialog();
		}
		if (tagStatus.startsWith("SHARE"))
		{
			activity.shareSketch();
		}
		if (tagStatus.startsWith("UNDO"))
		{
			// The UNDO button is wired to clearPaint on the activity.
			activity.clearPaint();
		}
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public int getCount()
	{
		return 5;
	}

	/**
	 * Every row is disabled, so the list ignores row taps and only the image buttons respond.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	private static class MenuTag
	{
	}

}
