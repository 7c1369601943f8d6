/*
 * Builds the drawer's sub panel (left_drawer_2) in code. clearPanel empties the panel, pads it and
 * adds a title, then addText and addButton append views below it. Each show method fills the panel
 * for one menu entry. Actions that leave the menu broadcast CloseMenu and then call into the host
 * activity. Some handlers cast the activity to BookActivity and showPaintPanel casts it to
 * PaintActivity, so each panel must be shown from the matching screen.
 */
package com.welbebex.android.qbook.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.EventBusHolder;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.views.OwnerResetDialog;
import com.welbebex.android.qbook.views.PageThumbAdapter;
import com.welbebex.android.qbook.views.RecordingResetDialog;

import java.util.ArrayList;

/**
 * Fills the drawer's sub panel (left_drawer_2) for the menu button that opened it. DrawerController
 * shows and hides the panel by its width; each show here replaces the panel's content.
 */
public class MenuActions {

	/** Brush colours offered in the paint panel. */
	static final int[] BRUSH_COLORS = { Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA };

	/**
	 * Only static helpers; no instances.
	 */
	private MenuActions() {
	}

	private static LinearLayout clearPanel(Activity activity, int titleRes) {
		// The activity's layout must have left_drawer_2 as a LinearLayout; removeAllViews drops
		// whatever an earlier panel added.
		LinearLayout panel = (LinearLayout) activity.findViewById(R.id.left_drawer_2);
		panel.removeAllViews();
		// 16 dp converted to pixels for the current screen density.
		int pad = PageThumbAdapter.dpToPx(16, activity);
		panel.setPadding(pad, pad, pad, pad);
		// Every panel starts with its title at 24 sp.
		addText(activity, panel, activity.getString(titleRes), 24);
		return panel;
	}

	private static TextView addText(Activity activity, LinearLayout parent, String text, int sizeSp) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		// 8 dp of space under each text.
		view.setPadding(0, 0, 0, PageThumbAdapter.dpToPx(8, activity));
		parent.addView(view);
		return view;
	}

	private static Button addButton(Activity activity, LinearLayout parent, int textRes, View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(textRes);
		button.setOnClickListener(listener);
		// Buttons span the full panel width.
		parent.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return button;
	}

	/** Asks the drawer to close (DrawerController listens for this broadcast). */
	private static void closeMenu(Activity activity) {
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("QBookNotification.action.CloseMenu"));
	}

	public static void showGamePanel(Activity activity) {
		// The game panel shows only its title.
		clearPanel(activity, R.string.panel_game);
	}

	public static void showInfoPanel(final Activity activity) {
		LinearLayout panel = clearPanel(activity, R.string.panel_info);
		TextView link = addText(activity, panel, activity.getString(R.string.panel_info_website), 18);
		link.setPaintFlags(link.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BookActivity) activity).getMenuState().openWebsite();
			}
		});
		addButton(activity, panel, R.string.panel_info_reset, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new OwnerResetDialog(activity).show();
			}
		});
	}

	/**
	 * One row per language filter (title and subtitle); the current language is highlighted.
	 * Choosing a row closes the drawer and reloads the book in that language.
	 */
	public static void showLanguagePanel(final Activity activity, ArrayList<DrawerController.FilterItem> filters) {
		LinearLayout panel = clearPanel(activity, R.string.panel_language);
		// Same preference key and fallback as BookActivity.queryPages, so the highlighted row
		// matches the language the pages are shown in.
		String current = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
				.getString("Main.CurrentLanguage", EventBusHolder.getInstance().getDefaultLanguage());
		for (final DrawerController.FilterItem item : filters) {
			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.VERTICAL);
			int pad = PageThumbAdapter.dpToPx(8, activity);
			row.setPadding(pad, pad, pad, 0);
			addText(activity, row, item.getTitle(), 20);
			// The subtitle line is added only when the filter has one.
			if (item.getSubtitle() != null) {
				addText(activity, row, item.getSubtitle(), 14);
			}
			// Languages are matched by title, the same string switchLanguage stores.
			if (item.getTitle().equals(current)) {
				// White at alpha 0x40, about a quarter opaque.
				row.setBackgroundColor(0x40FFFFFF);
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The close request goes out before the switch rebuilds the pages.
					closeMenu(activity);
					((BookActivity) activity).switchLanguage(item.getTitle());
				}
			});
			panel.addView(row);
		}
	}

	/**
	 * Records the reader's voice for the page being read, or deletes the recordings of the
	 * current language.
	 */
	public static void showRecordingPanel(final Activity activity) {
		LinearLayout panel = clearPanel(activity, R.string.panel_recording);
		addButton(activity, panel, R.string.panel_recording_start, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu(activity);
				Intent intent = new Intent(activity, RecordActivity.class);
				// Records for the page shown now; IsCaptureRecord false marks a page recording,
				// not a capture recording.
				intent.putExtra("QBookNotification.param.PageNumber", ((BookActivity) activity).getCurrentPageNumber());
				intent.putExtra("QBookNotification.param.IsCaptureRecord", false);
				RecordActivity.start(activity, intent);
			}
		});
		addButton(activity, panel, R.string.panel_recording_reset, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RecordingResetDialog(activity).show();
			}
		});
	}

	/**
	 * The brush size slider between a small and a large brush icon (their widths are the smallest
	 * and largest brush), then the brush colours.
	 */
	public static void showPaintPanel(Activity activity) {
		// The paint panel can only be shown from PaintActivity.
		final PaintActivity paintActivity = (PaintActivity) activity;
		LinearLayout panel = clearPanel(activity, R.string.panel_paint);

		LinearLayout sizeRow = new LinearLayout(activity);
		sizeRow.setGravity(Gravity.CENTER_VERTICAL);
		// The two icon sizes, 12 dp and 36 dp, stand for the smallest and largest brush.
		int small = PageThumbAdapter.dpToPx(12, activity);
		int large = PageThumbAdapter.dpToPx(36, activity);
		ImageView brSmall = new ImageView(activity);
		brSmall.setImageResource(R.drawable.paint);
		sizeRow.addView(brSmall, new LinearLayout.LayoutParams(small, small));
		SeekBar slider = new SeekBar(activity);
		// The slider runs 0 to 100; setupBrushSize maps it to a brush size.
		slider.setMax(100);
		// Zero width with weight 1 lets the slider fill the space between the two icons.
		sizeRow.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		ImageView brLarge = new ImageView(activity);
		brLarge.setImageResource(R.drawable.paint);
		sizeRow.addView(brLarge, new LinearLayout.LayoutParams(large, large));
		panel.addView(sizeRow);
		// Called after the views are in the row so it can wire the slider to both icons.
		paintActivity.setupBrushSize(slider, brSmall, brLarge);

		LinearLayout colorRow = new LinearLayout(activity);
		int swatch = PageThumbAdapter.dpToPx(32, activity);
		int margin = PageThumbAdapter.dpToPx(4, activity);
		for (final int color : BRUSH_COLORS) {
			View view = new View(activity);
			view.setBackgroundColor(color);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each swatch's listener keeps its own colour from the loop.
					paintActivity.setBrushColor(color);
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(swatch, swatch);
			// 4 dp above and to the right of each swatch separates them.
			lp.setMargins(0, margin, margin, 0);
			colorRow.addView(view, lp);
		}
		panel.addView(colorRow);
	}
}
