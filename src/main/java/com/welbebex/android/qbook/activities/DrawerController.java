/*
 * Runs the side drawer used by the book and paint screens: a page thumbnail list read from the
 * book database, a menu list, a sized menu icon, and a second panel that opens to 260dp for
 * language, recording, game, info or paint options. Menu buttons arrive as local broadcasts and go
 * to per-panel toggles that share currentPanel, pendingPanel and pendingAction. Moving between
 * open panels first closes the current one; the drawer's width-change transition then ends in
 * runPendingPanel, which opens the waiting one. closeMenu closes any panel, runs again after a
 * delay, then locks the drawer shut and hands pendingAction to the host.
 */
package com.welbebex.android.qbook.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.CustomDrawerLayout;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.menu.MenuPanelAdapter;
import com.welbebex.android.qbook.views.BaseMenuAdapter;
import com.welbebex.android.qbook.views.LandscapeMenuAdapter;
import com.welbebex.android.qbook.views.PaintDrawerAdapter;
import com.welbebex.android.qbook.views.PortraitMenuAdapter;
import com.welbebex.android.qbook.views.ThumbnailAdapter;

import java.util.ArrayList;

public class DrawerController {

	private boolean isPlaying;
	private Activity activity;
	private String databasePath;
	private DrawerLayout drawerLayout;
	private BaseMenuAdapter menuAdapter;
	private ImageView menuIcon;
	private RelativeLayout thumbnailContainer = null;
	private ListView thumbnailList = null;
	private ThumbnailAdapter thumbnailAdapter;

	/**
	 * Name of the open sub-panel, or "" when none is open. The toggles compare against it to
	 * choose between switching panels and simply opening one.
	 */
	private String currentPanel = "";
	/**
	 * Panel to open once the current one has finished closing; "" when none is waiting.
	 */
	private String pendingPanel = "";
	/**
	 * Host action handed to onPanelAction once the drawer has closed, then reset to "".
	 */
	private String pendingAction = "";
	private boolean subPanelOpen;
	private ArrayList<FilterItem> filters; // load from DB
	/**
	 * Holds one FILTERS row for the language panel. Only the title and subtitle are kept; the id,
	 * icon, sort key and flags setters store nothing.
	 */
	public class FilterItem {
		private String title;
		private String subtitle;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		public void setIcon(String icon) {
		}

		public void setId(int id) {
		}

		public void setSortKey(int sortkey) {
		}

		public void setFlags(int flags) {
		}

		public String getTitle() {
			return title;
		}

		public String getSubtitle() {
			return subtitle;
		}
	}
	BroadcastReceiver menuReceiver;

	public DrawerController(Activity activity, String databasePath) {
		this.activity = activity;
		this.databasePath = databasePath;
		this.drawerLayout = (DrawerLayout) activity
				.findViewById(R.id.drawer_layout);
		// A transparent scrim leaves the page behind the open drawer undimmed.
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		View mainRootView = activity.findViewById(R.id.mainRoot);
		CustomDrawerLayout customDrawerLayout = (CustomDrawerLayout) drawerLayout;
		customDrawerLayout.setNoInterceptView(mainRootView);
		((CustomDrawerLayout) drawerLayout).setDrawer(this);
		RelativeLayout relativeLayout = (RelativeLayout) drawerLayout
				.findViewById(R.id.drawer1container);
		final BitmapDrawable bitmapDrawable = (BitmapDrawable) relativeLayout
				.getBackground();
		// Copies the container's tiled background but reports a minimum size of 0, so the bitmap's
		// pixel size no longer sets a minimum size for the container. The tile modes are copied
		// over below.
		BitmapDrawable workaround = new BitmapDrawable(
				bitmapDrawable.getBitmap()) {
			@Override
			public int getMinimumWidth() {
				return 0;
			}

			@Override
			public int getMinimumHeight() {
				return 0;
			}
		};
		workaround.setTileModeXY(bitmapDrawable.getTileModeX(),
				bitmapDrawable.getTileModeY());
		relativeLayout.setBackgroundDrawable(workaround);
		// Loaded before the menu is built, because the language panel is filled from this list.
		filters = loadFilters();
		LinearLayout appDrawer = (LinearLayout) activity.findViewById(R.id.left_drawer);

		ImageView logo = (ImageView) activity.findViewById(R.id.Drawer_Logo);
		if (logo != null) {
			logo.setClickable(true);
			((CustomDrawerLayout) drawerLayout).setLogoImageView(logo);
		}

		// The drawer layout must declare a LayoutTransition or this returns null. CHANGING is
		// enabled so the sub-panel's width change animates the drawer over 200ms.
		LayoutTransition transitioner = appDrawer.getLayoutTransition();
		transitioner.enableTransitionType(LayoutTransition.CHANGING);
		transitioner.setDuration(200);
		transitioner.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

		transitioner.addTransitionListener(new LayoutTransition.TransitionListener() {
			@Override
			public void startTransition(LayoutTransition transition, ViewGroup container, View view, int type) {
			}

			@Override
			public void endTransition(LayoutTransition transitioner, ViewGroup container, View view, int transitionType) {
				// A panel switch completes at the end of each width change; runPendingPanel does
				// nothing when no panel is waiting.
				if (transitionType == LayoutTransition.CHANGING) {
					runPendingPanel();
				}
			}
		});

		appDrawer.setLayoutTransition(transitioner);
		setupThumbnails();

		// Runs before setupMenuList sets menuAdapter. This works only because currentPanel starts
		// as "", so closeMenu takes the branch that locks the drawer and never touches the
		// adapter.
		initMenu();

		setupMenuIcon();
		setupHamburger();
		setupMenuList();

		registerReceivers();
	}

	private void hideSubPanel() {
		currentPanel = "";
		LinearLayout panel = (LinearLayout) activity
				.findViewById(R.id.left_drawer_2);
		// Removing the panel's own transition makes its width change at once. The parent drawer's
		// CHANGING transition still animates and ends in runPendingPanel.
		panel.setLayoutTransition(null);
		((DrawerHostActivity) activity).onSubPanelHidden();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) panel
				.getLayoutParams();
		params.width = 0;
		panel.setLayoutParams(params);
		setSubPanelOpen(false);
	}

	private void showSubPanel() {
		LinearLayout panel = (LinearLayout) activity
				.findViewById(R.id.left_drawer_2);
		// 260dp converted to pixels, e.g. 520 at a density of 2.0.
		float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 260, activity.getResources()
				.getDisplayMetrics());
		panel.setLayoutTransition(null);
		((DrawerHostActivity) activity).onSubPanelShown();
		setSubPanelOpen(true);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) panel
				.getLayoutParams();
		params.width = (int) px;
		panel.setLayoutParams(params);
	}

	private void setSubPanelOpen(boolean open) {
		this.subPanelOpen = open;
	}

	private void setupHamburger() {
		ImageView hamburger = (ImageView) activity.findViewById(R.id.Drawer_Hamburger);
		hamburger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void setupMenuIcon() {
		int orientation = activity.getResources().getConfiguration().orientation;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		int size = 0;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The icon side scales with screen height. For a height of 1080, landscape gives
			// 1080*150/1428=113 pixels and portrait gives 75.
			size = height * 150 / 1428;
		} else {
			size = height * 100 / 1428;
		}
		menuIcon = (ImageView) activity.findViewById(R.id.ImageView_Hamburger);
		menuIcon.bringToFront();
		menuIcon.getLayoutParams().width = size;
		menuIcon.getLayoutParams().height = size;
		menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
	}

	private void setupMenuList() {
		RelativeLayout appDrawer = (RelativeLayout) activity.findViewById(R.id.Drawer_LinearLayout_First);
		ListView lview = new ListView(activity);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Top margin of 60 raw pixels, not dp.
		lp.setMargins(0, 60, 0, 0);

		lview.setDividerHeight(0);
		lview.setVerticalScrollBarEnabled(false);
		lview.setLayoutParams(lp);

		// Any host other than BookActivity is cast to PaintActivity, so a different host type
		// throws ClassCastException here.
		if (activity instanceof BookActivity) {
			if (isLandscape()) {
				menuAdapter = new LandscapeMenuAdapter(activity);
			} else {
				menuAdapter = new PortraitMenuAdapter(activity);
			}
		} else {
			menuAdapter = new PaintDrawerAdapter((PaintActivity) activity);
		}
		lview.setAdapter(menuAdapter);
		appDrawer.addView(lview);
	}

	private void setupThumbnails() {
		FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// Opened read-only and not closed here, because the cursor handed to the adapter below
		// still reads from it.
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(this.databasePath, null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		Cursor cursor = ((DrawerHostActivity) activity).queryPages(sql);
		if (cursor == null) {
			Log.d("Gravity:", "Cursor is null");
		} else {
			Log.d("Gravity:", "Cursor is not null");
		}
		Log.d("Gravity:", "setUpThumbnails() of Drawer.java  " + this.databasePath);
		thumbnailContainer = (RelativeLayout) activity
				.findViewById(R.id.Drawer_FrameLayout_Thumbnails);
		thumbnailContainer
		.setLayoutParams(new LinearLayout.LayoutParams(
				ThumbnailAdapter.getListWidth(ThumbnailAdapter.defaultWidth, activity),
				LinearLayout.LayoutParams.MATCH_PARENT));
		View fillView = activity.findViewById(R.id.fill_view);
		if (fillView != null) {
			// The fill view gets the container width minus 42/648 of it; a 648-pixel list leaves
			// 606.
			int fillWidth = thumbnailContainer.getLayoutParams().width * 42 / 648;
			fillView.getLayoutParams().width = thumbnailContainer
					.getLayoutParams().width - fillWidth;
		}

		thumbnailList = new ListView(activity, null);
		thumbnailList.setLayoutParams(fParams);
		thumbnailList.setDividerHeight(0);
		thumbnailList.setVerticalScrollBarEnabled(false);
		thumbnailList.setSelection(0);
		thumbnailList.setBackgroundColor(Color.TRANSPARENT);
		thumbnailList.setSelector(activity.getResources().getDrawable(
				R.drawable.listview_selector));
		Log.d("Gravity:", "11111111    setUpThumbnails() of Drawer.java  " + this.databasePath);

		thumbnailAdapter = new ThumbnailAdapter(activity, cursor, this);
		thumbnailList.setAdapter(thumbnailAdapter);
		thumbnailAdapter.notifyDataSetChanged();
		thumbnailContainer.addView(thumbnailList); // add listview here.
	}

	private void registerReceivers() {
		menuReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Both actions are ignored unless the host is the book screen.
				if (!(activity instanceof BookActivity)) {
					return;
				}

				BookActivity bookActivity = (BookActivity) activity;
				// A MenuButtonClicked intent must carry NAME and STATUS extras, or the calls below
				// throw. STATUS "ON" in any letter case means on. LANGUAGE, PLAY and BG match in
				// any case; the other names match only in upper case.
				if (action.equalsIgnoreCase("QBookNotification.action.MenuButtonClicked")) {
					String buttonName = intent.getStringExtra("NAME");
					String status = intent.getStringExtra("STATUS");
					boolean isOn = status.equalsIgnoreCase("ON");
					if (buttonName.equalsIgnoreCase("LANGUAGE")) {
						toggleLanguage(isOn);
					} else if (buttonName.equals("RECORDING")) {
						toggleRecording(isOn);
					} else if (buttonName.equals("GAME")) {
						toggleGame(isOn);
					} else if (buttonName.equals("INFO")) {
						toggleInfo(isOn);
					} else if (buttonName.equals("PAINT")) {
						// Paint mode starts only after the drawer has closed, when closeMenu
						// passes this action to the host.
						pendingAction = "LAUNCH_PAINT_MODE";
						closeMenu();
					} else if (buttonName.equalsIgnoreCase("PLAY")) {
						if (isOn) {
							isPlaying = true;
							bookActivity.startPlayback();
							// toggleMenu closes the drawer if it is open, or opens it otherwise.
							toggleMenu();
						} else {
							isPlaying = false;
							bookActivity.stopPlayback();
						}

					} else if(buttonName.equalsIgnoreCase("BG")) {
						Log.i("APP_I", "Button BG Music status: " + isOn);
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
						SharedPreferences.Editor editor = preferences.edit();
						// commit stores the setting synchronously before the change is broadcast.
						editor.putBoolean("Sound.BackgroundMusic", isOn);
						editor.commit();
						Intent backgroundMusicIntent = new Intent("QBookNotification.action.AllowBackgroundMusicChanged");
						backgroundMusicIntent.putExtra("QBookNotification.param.IsAllowBackgroundMusicOn", isOn);
						LocalBroadcastManager.getInstance(activity).sendBroadcast(backgroundMusicIntent);
					}
				} else if (action
						.equals("QBookNotification.action.CloseMenu")) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							closeMenu();
						}
					}, 100);
				}
			}
		};
		// One receiver is registered for both actions. The host must also be a LifecycleOwner for
		// the unregister hook below.
		LocalBroadcastManager.getInstance(activity).registerReceiver(menuReceiver,
				new IntentFilter("QBookNotification.action.MenuButtonClicked"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(menuReceiver,
				new IntentFilter("QBookNotification.action.CloseMenu"));
		// The receiver goes with the screen that holds the drawer.
		((LifecycleOwner) activity).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
			// A single unregister on destroy removes the receiver for both actions.
			if (event == Lifecycle.Event.ON_DESTROY) {
				LocalBroadcastManager.getInstance(activity).unregisterReceiver(menuReceiver);
			}
		});
	}

	private void toggleGame(boolean isOn) {

		// An ON request while another panel is open switches panels. For example, with INFO open,
		// GAME ON closes INFO and leaves GAME in pendingPanel for runPendingPanel. With no panel
		// open, or GAME already current, ON shows the game panel and OFF hides the sub-panel. The
		// other panel toggles follow the same pattern.
		if (!currentPanel.equals("") && isOn && !currentPanel.equals("GAME")) {
			switchPanel("GAME");
		} else {
			if (isOn) {
				currentPanel = "GAME";
				MenuActions.showGamePanel(activity);
				showSubPanel();
			} else {
				hideSubPanel();
			}
		}
	}

	private void toggleInfo(boolean isOn) {

		if (!currentPanel.equals("") && isOn && !currentPanel.equals("INFO")) {
			switchPanel("INFO");
		} else {
			if (isOn) {
				currentPanel = "INFO";
				MenuActions.showInfoPanel(activity);
				showSubPanel();
			} else {
				hideSubPanel();
			}
		}
	}

	private void toggleLanguage(boolean isOn) {

		if (!currentPanel.equals("") && isOn
				&& !currentPanel.equals("LANGUAGE")) {
			switchPanel("LANGUAGE");
		} else {
			if (isOn) {
				currentPanel = "LANGUAGE";
				// The language panel is built from the filters loaded at construction.
				MenuActions.showLanguagePanel(activity,filters);
				showSubPanel();
			} else {
				hideSubPanel();
			}
		}
	}

	private void toggleRecording(boolean isOn) {

		if (!currentPanel.equals("") && isOn
				&& !currentPanel.equals("RECORDING")) {
			switchPanel("RECORDING");
		} else {
			if (isOn) {
				currentPanel = "RECORDING";
				MenuActions.showRecordingPanel(activity);
				showSubPanel();
			} else {
				hideSubPanel();
			}
		}
	}

	private boolean isLandscape() {
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private void closeMenu() {
		// While a panel is open (or the name is null), it is closed with a shorter 130ms
		// transition and this method runs again 200ms later. By then currentPanel is "", so the
		// second run takes the else branch.
		if (currentPanel == null || !currentPanel.equals("")) {
			LinearLayout appDrawer = (LinearLayout) activity.findViewById(R.id.left_drawer);
			LayoutTransition transit = appDrawer.getLayoutTransition();
			transit.setDuration(130);
			appDrawer.setLayoutTransition(transit);
			closeCurrentPanel();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					closeMenu();
				}
			}, 200);
		} else {
			// With no panel open, the drawer is locked closed. 270ms later the host receives
			// pendingAction, which is "" when nothing was requested.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					((DrawerHostActivity) activity).onPanelAction(pendingAction);
					pendingAction = "";
				}
			}, 270);
		}
	}

	private void closeCurrentPanel() {
		notifyMenuChanged();
		// applyPanel with false ends in hideSubPanel for each of the five panel names. With "" it
		// matches none, so only the notify and the reset happen.
		applyPanel(false, currentPanel);
		currentPanel = "";
	}

	private void initMenu() {
		closeMenu();
	}

	private boolean isSubPanelOpen() {
		return subPanelOpen;
	}

	private void applyPanel(boolean isOn, String panel) {

		if (!isOn) {
			currentPanel = panel;
		}
		if (panel.equalsIgnoreCase("LANGUAGE")) {
			toggleLanguage(isOn);
		} else if (panel.equalsIgnoreCase("GAME")) {
			toggleGame(isOn);
		} else if (panel.equalsIgnoreCase("INFO")) {
			toggleInfo(isOn);
		} else if (panel.equalsIgnoreCase("PAINT")) {
			togglePaint(isOn);
		} else if (panel.equalsIgnoreCase("RECORDING")) {
			toggleRecording(isOn);
		}
	}

	private void openMenu() {
		// Only the book screen syncs the play button and selects the current page; other hosts
		// just open the drawer.
		if (activity instanceof BookActivity) {
			boolean isPlaying = ((BookActivity) activity)
					.isPlaying();
			((BookActivity) activity).viewPager
			.setIsScrollEnabled(false);
			// The play button's state is set from the book's actual playback state each time the
			// menu opens.
			MenuPanelAdapter adapter = ((MenuPanelAdapter) menuAdapter);
			ImageView playButton = adapter.getButtons().get(
					"PLAY");
			if (playButton != null) {
				adapter.updateState(playButton, isPlaying);
				menuAdapter.notifyDataSetChanged();
			}

			// getCurrentPageNumber is 1-based and the thumbnail rows are 0-based. Page 1
			// selects row 0.
			int page = ((BookActivity) activity).getCurrentPageNumber() - 1;
			((ThumbnailAdapter) getThumbnailList().getAdapter()).setSelectedPage(page);
			((ThumbnailAdapter) getThumbnailList().getAdapter())
			.notifyDataSetChanged();
			getThumbnailList().setSelection(page);

		}

		LinearLayout appDrawer = (LinearLayout) activity.findViewById(R.id.left_drawer);
		LayoutTransition transit = appDrawer.getLayoutTransition();
		// Restores the 200ms duration that closeMenu may have shortened to 130ms.
		transit.setDuration(200);
		appDrawer.setLayoutTransition(transit);

		// Locking the drawer open is how it is shown; closeMenu locks it closed.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);

	}

	private void switchPanel(String panel) {
		// The new panel opens later, from runPendingPanel, once the close transition ends.
		pendingPanel = panel;
		closeCurrentPanel();

	}

	private void notifyMenuChanged() {
		menuAdapter.notifyDataSetChanged();
	}

	public void togglePaint(boolean isOn) {
		if (isOn) {
			currentPanel = "PAINT";
			MenuActions.showPaintPanel(activity);
			showSubPanel();
		} else {
			hideSubPanel();
		}
	}

	public void toggleMenu() {
		Log.i("APP_I", "showHideMenu()");
		if (isMenuOpen()) {
			closeMenu();
		} else {
			openMenu();
		}
	}

	/**
	 * Opens the waiting panel by clicking its menu button through the adapter. currentPanel takes
	 * the waiting name even when no such button exists.
	 */
	public void runPendingPanel() {
		if (!pendingPanel.equals("")) {
			MenuPanelAdapter menuAdapter = (MenuPanelAdapter) this.menuAdapter;
			ImageView v = menuAdapter.getButtons().get(pendingPanel);
			if (v != null) {
				menuAdapter.onClick(v);
			}
			currentPanel = pendingPanel;
			pendingPanel = "";
		}
	}

	public void exitPaintMode() {
		// The host receives FINISH_PAINT_MODE only after the drawer has closed.
		pendingAction = "FINISH_PAINT_MODE";
		closeMenu();
	}

	public String getCurrentPanel() {
		return currentPanel;
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	public ListView getThumbnailList() {
		return thumbnailList;
	}

	public boolean isMenuOpen() {
		// Assumes the drawer is the second child of the DrawerLayout.
		return drawerLayout.isDrawerOpen(drawerLayout.getChildAt(1));
	}

	/**
	 * Returns true when back was handled: an open sub-panel closes first, otherwise an open menu
	 * closes. false leaves back to the host.
	 */
	public boolean handleBack() {
		if (isSubPanelOpen()) {
			closeCurrentPanel();
			notifyMenuChanged();
			return true;
		} else if (isMenuOpen()) {
			toggleMenu();
			return true;
		}
		return false;
	}
	/**
	 * Reads FILTERS rows with language_filter = 1 in sort_order order, taking columns 0 to 5 by
	 * position in the table's own column order. An empty result gives an empty list.
	 */
	public ArrayList<FilterItem> loadFilters() {
		ArrayList<FilterItem> filter = new ArrayList<FilterItem>();

		SQLiteDatabase sql = SQLiteDatabase.openDatabase(this.databasePath, null,SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		Cursor cursor =sql.rawQuery("SELECT *  FROM FILTERS where language_filter = 1 order by sort_order", new String[]{});

		while (cursor.moveToNext()) {
			int id=cursor.getInt(0);
			String title=cursor.getString(1);
			String subtitle=cursor.getString(2);
			String icon=cursor.getString(3);
			int sortkey=cursor.getInt(4);
			int flags=cursor.getInt(5);

			FilterItem item = new FilterItem();
			item.setId(id);
			item.setTitle(title);
			item.setSubtitle(subtitle);
			item.setIcon(icon);
			item.setSortKey(sortkey);
			item.setFlags(flags);
			filter.add(item);
		}
		cursor.close();
		sql.close();
		return filter;
	}

	public void openWebsite() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("http://www.publisher.example"));
		// Throws ActivityNotFoundException if no app can view the link.
		activity.startActivity(browserIntent);
	}
}
