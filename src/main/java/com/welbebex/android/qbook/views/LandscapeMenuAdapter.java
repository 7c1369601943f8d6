/*
 * Builds the icon rows of a landscape drawer menu and turns taps on them into local broadcasts.
 * Each row holds two image views whose tag strings, of the form NAME:ON or NAME:OFF, carry both
 * the button's identity and its toggle state. createMenuView sets the first tags, updateState
 * flips them and swaps the drawable, and onClick reads them to choose the broadcast name and the
 * new status. Buttons are also kept by name in menuButtons, where the auto-play receiver finds the
 * PLAY button. A receiver registered in the constructor resets PLAY when auto-play turns off, and
 * it is unregistered when the hosting lifecycle is destroyed.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.EventBusHolder;
import com.welbebex.android.qbook.menu.MenuPanelAdapter;
import com.welbebex.android.qbook.model.MenuFeatures;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class LandscapeMenuAdapter extends BaseMenuAdapter implements View.OnClickListener, MenuPanelAdapter {

	/**
	 * Must be an Activity and a LifecycleOwner, because the constructor, the receiver and
	 * createMenuView cast it to those types. Being a BookActivity selects the in-book menu.
	 */
	Context context;
	BroadcastReceiver autoPlayReceiver;

	private static class MenuViewTag {
	}

	/**
	 * Keyed by button name without the state suffix, such as PLAY or BG. A row that puts a name
	 * already present replaces the earlier view. It is filled only as rows are created, so it
	 * holds the buttons of built rows.
	 */
	Hashtable<String, ImageView> menuButtons;
	/**
	 * Only intents with this action reach autoPlayReceiver.
	 */
	public static String autoPlayOffAction = "QBookNotification.action.AutoPlayTurnedOff";
	/**
	 * Read once, when the adapter is built. In restricted mode the menu has a single row with just
	 * the LANGUAGE and INFO buttons.
	 */
	boolean restricted = EventBusHolder.getInstance().isRestricted();
	
	public LandscapeMenuAdapter(Context context) {
		super(context, R.layout.drawer_menu_landscape_layout);
		this.context = context;
		
		menuButtons = new Hashtable<String, ImageView>();
		
		// The work is posted to the activity's UI thread because it changes a view and notifies
		// the adapter.
		autoPlayReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(final Context context, final Intent intent) {
		        ((Activity) LandscapeMenuAdapter.this.context).runOnUiThread(new Runnable() {public void run() {
		        String action = intent.getAction();
		
				if (autoPlayOffAction.equals(action)) {
					// The PLAY entry exists only after row 0 of the in-book menu was built, hence
					// the null check.
					ImageView autoPlayButton = menuButtons.get("PLAY");
					if (autoPlayButton != null) {
						// Passing false forces PLAY:OFF and the play drawable, whatever the
						// current tag says.
						updateState(autoPlayButton, false);
					}
					notifyDataSetChanged();
				}
		}});		
	}};
	// Paired with the unregister call on ON_DESTROY below, so the receiver is registered for the
	// lifetime of the hosting activity.
	LocalBroadcastManager.getInstance(context).registerReceiver(autoPlayReceiver, new IntentFilter(autoPlayOffAction));
	// The receiver goes with the activity that shows this menu.
	((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
		if (event == Lifecycle.Event.ON_DESTROY) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(autoPlayReceiver);
		}
	});
	}

	/**
	 * Copies the teachernote.pdf asset to PDFs/teachernote.pdf under the app's external files
	 * directory, overwriting any earlier copy. It then asks an external viewer to open the file
	 * through a FileProvider URI. A missing storage, a failed copy or a missing viewer ends in a
	 * toast.
	 */
	private void openTeacherNote()  {
		AssetManager assetManager = context.getAssets();
        // Copy Teacher Note PDF into a directory where a PDF viewer can read the file.
		// Check if a writable external storage is available
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
		    Toast.makeText(context, "External Storage is not Available", Toast.LENGTH_SHORT).show();
		    return;
		}
		// Check if a PDF directory exists
		File pdfDir  = new File(context.getExternalFilesDir(null) + "/PDFs");
	    // mkdir creates only the last directory. If it fails, opening the output stream throws and
	    // the catch below handles it.
	    if(!pdfDir.exists()){
		    pdfDir.mkdir();
		}
		// Target file for the copied PDF
	    File file = new File(pdfDir +"/teachernote.pdf");
		// Try-with-resources closes both streams, which flushes the buffered output, before the
		// existence check. The viewer therefore gets a complete file.
		try (InputStream inputStream = assetManager.open("teachernote.pdf");
		     OutputStream opStream = new BufferedOutputStream(new FileOutputStream(file))) {
		    copyStream(inputStream, opStream);
		} catch (Exception e) {
		    Log.e("tag", e.getMessage());
		    // What a failed copy wrote is no PDF.
		    file.delete();
		}
		// A failed copy leaves no file, so this check decides whether there is anything to open.
		if(file.exists()) {
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    // The authority must match the app's FileProvider declaration. The read flag lets the
		    // viewer open the content URI.
		    Uri uri = FileProvider.getUriForFile(this.context,
                    "com.welbebex.android.qbook.TKW0001.provider",
                    file);
		    intent.setDataAndType(uri, "application/pdf");
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    try {
		        context.startActivity(intent);
		    } catch (ActivityNotFoundException e) {
		        Toast.makeText(context, "No PDF viewer is installed", Toast.LENGTH_SHORT).show();
		    }
		} else {
		    Toast.makeText(context, "The file not exists! ", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reads 1024-byte chunks until read returns -1 and writes only bytesRead bytes of each, since
	 * the last chunk is usually short. For example, a 2500-byte asset is written as 1024, 1024 and
	 * 452. Neither stream is closed here.
	 */
	private void copyStream(InputStream input, OutputStream output) throws IOException {
	    	byte[] buffer = new byte[1024];
	        int bytesRead;
	        while (true) {
	            bytesRead = input.read(buffer);
	            if (bytesRead == -1) break;
	            output.write(buffer, 0, bytesRead);
	        }
	    }

	/**
	 * Expects NAME:STATE. A tag without a colon throws ArrayIndexOutOfBoundsException. The
	 * comparison ignores case, so PLAY:off counts as off.
	 */
	private boolean isTagOff(String stateTag) {
		String[] tagSplit = stateTag.split(":");
		return tagSplit[1].equalsIgnoreCase("OFF");
	}

    private void broadcastIntent(Intent i) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * Inflates a fresh row for a position and gives each button a background drawable, a
     * NAME:STATE tag and this adapter as click listener. Inside a BookActivity, rows 0 to 2 hold
     * play and background sound, language and info, and recording, paint or the teacher note.
     * Elsewhere only the first view shows, and its button is not put into menuButtons.
     */
    @SuppressLint("NewApi")
	private View createMenuView(int position, ViewGroup parent) {

		// An empty marker. It is set as the row's tag only on the non-restricted paths.
		MenuViewTag holder = new MenuViewTag();
		
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.drawer_menu_landscape_layout, null);
		
		ImageView imageView1 = (ImageView) view.findViewById(R.id.Drawer_Menu_Landscape_ImageView1);
		ImageView imageView2 = (ImageView) view.findViewById(R.id.Drawer_Menu_Landscape_ImageView2);

		// Every position gets this same row. getCount returns 1 in this mode, so only one row is
		// built.
		if (restricted)
		{
			imageView1.setBackgroundResource(R.drawable.language);
			imageView1.setTag("LANGUAGE".concat(":").concat("OFF"));
			imageView1.setOnClickListener(this);
			
			imageView2.setBackgroundResource(R.drawable.info);
			imageView2.setTag("INFO".concat(":").concat("OFF"));
			imageView2.setOnClickListener(this);
			
			menuButtons.put("LANGUAGE", imageView1);
			menuButtons.put("INFO", imageView2); 
			
			return view;
		}
		
		if (context instanceof BookActivity) {
			BookActivity bookActivity = (BookActivity) context;
			
			MenuFeatures features = bookActivity.getMenuFeatures();

			switch (position) {
				case 0:
					// play or stop
					menuButtons.put("PLAY",imageView1);
					// The initial PLAY state mirrors whether the book is playing now, so the icon
					// shows stop during playback.
					if (bookActivity.isPlaying()) {
						imageView1.setBackgroundResource(R.drawable.stop);
						imageView1.setTag("PLAY".concat(":").concat("ON"));
					}
					else {
						imageView1.setBackgroundResource(R.drawable.play);
						imageView1.setTag("PLAY".concat(":").concat("OFF"));
					}

					// Background music counts as on when the preference has never been saved.
					boolean bgSoundOn = PreferenceManager.getDefaultSharedPreferences(
							context.getApplicationContext()).getBoolean("Sound.BackgroundMusic", true);
					menuButtons.put("BG", imageView2);
					if (bgSoundOn) {
						imageView2.setBackgroundResource(R.drawable.bg_on);
						imageView2.setTag("BG".concat(":").concat("ON"));
					} else {
						imageView2.setBackgroundResource(R.drawable.bg_off);
						imageView2.setTag("BG".concat(":").concat("OFF"));
					}
					break;
				case 1:
					imageView1.setBackgroundResource(R.drawable.language);
					imageView1.setTag("LANGUAGE".concat(":").concat("OFF"));
					menuButtons.put("LANGUAGE", imageView1);

					menuButtons.put("INFO", imageView2);
					imageView2.setBackgroundResource(R.drawable.info);
					imageView2.setTag("INFO".concat(":").concat("OFF"));
					break;
				// The teacher-note button appears only when the asset exists and neither recording
				// nor paint is enabled.
				case 2: 
					// The asset name must be the one openTeacherNote opens.
					boolean isTeacherNote = false;
					// If listing the assets throws, isTeacherNote stays false and the download
					// button stays hidden.
					try {
						AssetManager assetMgr = getContext().getAssets();
						List<String> fileList = Arrays.asList(assetMgr.list(""));
						for (String item : fileList) {
							if (item.equals("teachernote.pdf")) {
								isTeacherNote = true;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				// For example, with recording on and paint off, imageView1 becomes RECORDING:OFF
				// and imageView2 is hidden.
				if (features.isRecordingEnabled()) {
					imageView1.setBackgroundResource(R.drawable.recording);
					imageView1.setTag("RECORDING".concat(":").concat("OFF"));
					menuButtons.put("RECORDING", imageView1);
				}
				if (features.isPaintEnabled()) {
					imageView2.setBackgroundResource(R.drawable.paint);
					imageView2.setTag("PAINT".concat(":").concat("OFF"));
					menuButtons.put("PAINT", imageView2);
				} else {
					imageView2.setVisibility(View.GONE);
				}
				// This if has no braces and governs the whole if/else below it. When recording or
				// paint is enabled, neither branch runs.
				if (!features.isRecordingEnabled() && !features.isPaintEnabled())
				if (isTeacherNote) {
					imageView1.setBackgroundResource(R.drawable.download);
					imageView1.setTag("DOWNLOADING".concat(":").concat("OFF"));
					menuButtons.put("DOWNLOADING", imageView1);
					imageView2.setVisibility(View.GONE);
				} else {
					imageView1.setVisibility(View.GONE);
					imageView2.setVisibility(View.GONE);
				}
				break;
			// Registers under PAINT, replacing any view an earlier row put under that name, but
			// the view stays hidden.
			case 3:
					imageView1.setBackgroundResource(R.drawable.paint);
					imageView1.setTag("PAINT".concat(":").concat("OFF"));
					menuButtons.put("PAINT", imageView1);
					imageView1.setVisibility(View.GONE);
					break;
			}

			// The listeners are set on hidden views too, though a view with GONE visibility
			// receives no taps.
			imageView1.setOnClickListener(this);
			imageView2.setOnClickListener(this);

		}
		else {
			// Not inside book, hide the second image view
			imageView2.setVisibility(View.GONE);
			
			// The buttons here never go into menuButtons, and PAINT starts as ON.
			switch (position) {
				case 0:
						imageView1.setBackgroundResource(R.drawable.paint);
						imageView1.setTag("PAINT".concat(":").concat("ON"));
						break;
				case 1:
						imageView1.setBackgroundResource(R.drawable.share);
						imageView1.setTag("SHARE".concat(":").concat("OFF"));						
						break;
				case 2:
				case 3:
						imageView1.setBackgroundResource(R.drawable.info);
						imageView1.setTag("INFO".concat(":").concat("OFF"));				
						break;						
			}
			imageView1.setOnClickListener(this);
		}
		
		// The restricted row returned earlier, so it never reaches this line.
		view.setTag(holder);
		return view;
	}

	private void setTagAndBackground(ImageView imageView, String tagText, int resId) {
		imageView.setTag(tagText);
		imageView.setBackgroundResource(resId);
	}

	@Override
	public void updateState(ImageView imageView, Boolean isOn) {
		String tag = (String) imageView.getTag();
		if (isOn == null) {
			isOn = isTagOff(tag);
		}
		if (tag.startsWith("PLAY")) {
			if (isOn) {
				setTagAndBackground(imageView, tag.replace("OFF", "ON"), R.drawable.stop);
			} else {
				setTagAndBackground(imageView, tag.replace("ON", "OFF"), R.drawable.play);
			}
		} else if (tag.startsWith("BG")) {
			if (isOn) {
				setTagAndBackground(imageView, tag.replace("OFF", "ON"), R.drawable.bg_on);
			} else {
				setTagAndBackground(imageView, tag.replace("ON", "OFF"), R.drawable.bg_off);
			}
		} else if (tag.startsWith("LANGUAGE")) {
			if (isOn) {
				setTagAndBackground(imageView, tag.replace("OFF", "ON"), R.drawable.language_on);
			} else {
				setTagAndBackground(imageView, tag.replace("ON", "OFF"), R.drawable.language);
			}
		} else if (tag.startsWith("RECORDING")) {
			if (isOn) {
				setTagAndBackground(imageView, tag.replace("OFF", "ON"), R.drawable.recording_on);
			} else {
				setTagAndBackground(imageView, tag.replace("ON", "OFF"), R.drawable.recording);
			}
		} else if (tag.startsWith("PAINT")) {
			if (isOn) {
				setTagAndBackground(imageView, tag.replace("OFF", "ON"), R.drawable.paint_on);
			} else {
				setTagAndBackground(imageView, tag.replace("ON", "OFF"), R.drawable.paint);
			}
		} else if (tag.startsWith("GAME")) {
			if (isOn) {
				setTagAndBackground(imageView, tag.replace("OFF", "ON"), R.drawable.game_on);
			} else {
				setTagAndBackground(imageView, tag.replace("ON", "OFF"), R.drawable.game);
			}
		} else if (tag.startsWith("INFO")) {
			if (isOn) {
				setTagAndBackground(imageView, tag.replace("OFF", "ON"), R.drawable.info_on);
			} else {
				setTagAndBackground(imageView, tag.replace("ON", "OFF"), R.drawable.info);
			}
		}
	}

	@Override
	public Hashtable<String, ImageView> getButtons() {
		return menuButtons;
	}

	@Override
	public int getCount() {
		if (restricted) {
			return 1;
		}		
		else if (context instanceof PaintActivity) {
			return 3;
		} else {
			return 3;
		}
	}

	@Override
	public View getView(int position,
			View convertView, ViewGroup parent) {
		View v = convertView;
		
		Log.d("Gravity:", "In setUpThumbnail of LandscapeMenuAdaaptor");
		if (convertView == null) {
            v = createMenuView(position, parent);
        } else {
        	if (v.getId() != position)
        		v = createMenuView(position, parent);
        }
	
		return v;
	}
	
	/**
	 * Toggles the button between its ON and OFF look.
	 */
	public void refreshButton(ImageView imageView) {
		updateState(imageView, null);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent("QBookNotification.action.MenuButtonClicked");
		ImageView imageView = (ImageView) v;
		
		// Get the tag from the view
		String stateTag = (String) v.getTag();
		// Computed from the tag before any refresh, so the status sent is the opposite of the
		// state the button showed when tapped.
		String newStatus = isTagOff(stateTag) ? "ON" : "OFF";

			// Outside a book no menu is active.
			BookActivity bookActivity = context instanceof BookActivity ? (BookActivity) context : null;
			// The icon is flipped here only when there is no book or no current panel, when the
			// tag starts with the current panel name, or when it is BG or PLAY. It is never
			// flipped for PAINT. For example, with current panel LANGUAGE, tapping INFO:OFF leaves
			// the icon unchanged but still broadcasts INFO with status ON.
			if ((bookActivity == null || bookActivity.getMenuState().getCurrentPanel().equals("")
				|| stateTag.startsWith(bookActivity.getMenuState().getCurrentPanel()) 
				|| stateTag.startsWith("BG")
				|| stateTag.startsWith("PLAY"))
				&& !stateTag.startsWith("PAINT")) {
				refreshButton(imageView);
			}

		// Each known name sends the same action with NAME and STATUS extras. SHARE matches no
		// branch and sends nothing.
		if (stateTag.startsWith("PLAY")) {
			i.putExtra("NAME", "PLAY");
			i.putExtra("STATUS", newStatus);
			broadcastIntent(i);
		} else if (stateTag.startsWith("BG")) {
			i.putExtra("NAME", "BG");
			i.putExtra("STATUS", newStatus);
			broadcastIntent(i);
		}
		else if (stateTag.startsWith("LANGUAGE")) {
			i.putExtra("NAME", "LANGUAGE");
			i.putExtra("STATUS", newStatus);
			broadcastIntent(i);			
		}
		else if (stateTag.startsWith("RECORDING")) {
			i.putExtra("NAME", "RECORDING");
			i.putExtra("STATUS", newStatus);
			broadcastIntent(i);
		}
		else if (stateTag.startsWith("PAINT")) {
			i.putExtra("NAME", "PAINT");
			i.putExtra("STATUS", newStatus);
			broadcastIntent(i);
		}
		else if (stateTag.startsWith("GAME")) {
			i.putExtra("NAME", "GAME");
			i.putExtra("STATUS", newStatus);
			broadcastIntent(i);
		}
		else if (stateTag.startsWith("INFO")) {
			i.putExtra("NAME", "INFO");
			i.putExtra("STATUS", newStatus);
			broadcastIntent(i);
		}
		else if (stateTag.startsWith("DOWNLOADING")) {
			// Teacher-note taps open the PDF directly and send no broadcast.
			openTeacherNote();
		}
		
	}

	@Override
	public boolean areAllItemsEnabled() 
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position) 
    {
        return false;
    }	

}
