/*
 * Builds the drawer's column of icon buttons as a list adapter. Each position gets a freshly
 * inflated ImageView whose tag, "NAME:ON" or "NAME:OFF", records both which button it is and its
 * toggle state. In a BookActivity, seven positions (play, languages, music, recording, info,
 * notes, paint) are shown or hidden according to the activity's features and data; a PaintActivity
 * gets two items. A click flips the icon through updateState and sends a local "MenuButtonClicked"
 * broadcast carrying NAME and STATUS, except for notes, which copies a PDF from the assets and
 * opens it in a viewer. A local receiver turns the play icon off when it gets the auto-play-off
 * action.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

public class PortraitMenuAdapter extends BaseMenuAdapter implements View.OnClickListener, MenuPanelAdapter {

    /**
     * Must be an Activity and a LifecycleOwner, because the constructor, the receiver and
     * createItemView cast it to both.
     */
    Context context;
    /**
     * Buttons by name; only items that are shown are added, and re-creating an item's view
     * replaces its entry.
     */
    Hashtable<String, ImageView> menuImages;
    /**
     * The action whose broadcast turns the play icon off.
     */
    public static String autoPlayOffAction = "QBookNotification.action.AutoPlayTurnedOff";

    BroadcastReceiver receiver;

    public PortraitMenuAdapter(Context context) {
        super(context, R.layout.drawer_menu_portrait_layout);
        this.context = context;
        this.menuImages = new Hashtable<String, ImageView>();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                ((Activity) PortraitMenuAdapter.this.context).runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // get the action of the received intent
                                String action = intent.getAction();

                                if (autoPlayOffAction.equals(action)) {
                                    // find the play button and switch it off
                                    ImageView iv = PortraitMenuAdapter.this.menuImages.get("PLAY");
                                    // The play entry is missing when play is disabled or its view
                                    // has not been built yet.
                                    if (iv != null)
                                        updateState(iv, false);
                                    notifyDataSetChanged();
                                }

                            }
                        }
                );

            }
        };
        // The receiver is registered here and goes with the activity that shows this menu.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(receiver, new IntentFilter(autoPlayOffAction));
        ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            // Unregistering on ON_DESTROY pairs with the registration above, so the receiver does
            // not outlive the activity.
            if (event == Lifecycle.Event.ON_DESTROY) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }
        });
    }

    /**
     * Copies teachernote.pdf from the assets to a PDFs folder in the app's external files
     * directory, overwriting any earlier copy, then asks a viewer app to show it through a content
     * URI.
     */
    private void openTeacherNote() {
        // open teacherNote.pdf from assets

        AssetManager assetManager = context.getAssets();

        String state = Environment.getExternalStorageState();
        // Without external storage there is nowhere to copy to.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(context, "External Storage is not Available",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // copy the pdf to external storage

        File folder = new File(getContext().getExternalFilesDir(null)
                .getAbsolutePath() + "/PDFs");

        if (!folder.exists()) {
            // The result of mkdir is not checked; if the folder is missing, the FileOutputStream
            // fails and the catch below handles it.
            folder.mkdir();
        }

        File file = new File(folder + "/teachernote.pdf");

        // If the copy fails, the error is logged and what it wrote is deleted.
        try (InputStream is = assetManager.open("teachernote.pdf");
             OutputStream os = new BufferedOutputStream(new FileOutputStream(
                    file))) {
            this.copyStream(is, os);
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
            file.delete();
        }

        // Open PDF
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority and this folder must be declared for a FileProvider, or getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(
                    context,
                    "com.welbebex.android.qbook.TKW0001.provider",
                    file);
            intent.setDataAndType(uri, "application/pdf");
            // Without this grant, the viewer app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "No PDF viewer is installed",
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "The file not exists! ",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. It neither flushes nor closes; the caller's
     * try-with-resources closes both streams, which also flushes the buffered output.
     */
    private void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * "PLAY:OFF" splits into ["PLAY", "OFF"], giving true, and the match ignores case. A tag with
     * no colon would throw ArrayIndexOutOfBoundsException.
     */
    private boolean isOff(String tag) {
        String[] tags = tag.split(":");
        return tags[1].equalsIgnoreCase("OFF");
    }

    private void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Inflates a new view on every call and chooses its icon, tag and visibility by position.
     * Hidden items are set to GONE but still take up their position.
     */
    @SuppressLint("NewApi")
    private View createItemView(final int position, ViewGroup parent) {

        // An empty marker object, set as the tag of the item view rather than of the ImageView.
        final MenuItemTag tag = new MenuItemTag();
        LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
        View view = inflater.inflate(R.layout.drawer_menu_portrait_layout, null);

        final ImageView imageView = (ImageView) view
                .findViewById(R.id.Drawer_Menu_ImageView);
        Log.d("Gravity:", "setUp setUpThumbnail() of PortraitMenyAdaptor.java");
        Log.d("Debug", "cursor position - " + position);

        if (context instanceof BookActivity) {
            BookActivity activity = (BookActivity) context;
            MenuFeatures features = activity.getMenuFeatures();
            switch (position) {
                case 0: // "Play"
                    if (!features.isPlayEnabled()) {
                        imageView.setVisibility(View.GONE);
                    } else {
                        // Play is registered only when enabled, and its first tag follows the
                        // activity's current playback, so it shows stop while playing.
                        menuImages.put("PLAY", imageView);
                        if (activity.isPlaying()) {
                            imageView.setImageResource(R.drawable.stop);
                            imageView.setContentDescription("Stop");
                            imageView.setTag("PLAY".concat(":").concat("ON"));
                        } else {
                            imageView.setImageResource(R.drawable.play);
                            imageView.setContentDescription("Play");
                            imageView.setTag("PLAY".concat(":").concat("OFF"));
                        }
                    }
                    break;

                case 1: // "Languages"
                    // The languages button appears only when there is more than one filter item to
                    // choose from.
                    int languagesCount = activity.getFilterItems().size();
                    if (languagesCount > 1) {
                        imageView.setImageResource(R.drawable.language);
                        imageView.setContentDescription("Languages");
                        imageView.setTag("LANGUAGE".concat(":").concat("OFF"));
                        menuImages.put("LANGUAGE", imageView);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                    break;

                case 2: // "Music"
                    if (features.isBackgroundHidden()) {
                        imageView.setVisibility(View.GONE);
                    } else {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        // If the preference has never been set, background music counts as on.
                        boolean musicEnabled = sp.getBoolean("Sound.BackgroundMusic", true);
                        menuImages.put("BG", imageView);
                        if (musicEnabled) {
                            imageView.setImageResource(R.drawable.bg_on);
                            imageView.setContentDescription("Background music on");
                            imageView.setTag("BG".concat(":").concat("ON"));
                        } else {
                            imageView.setImageResource(R.drawable.bg_off);
                            imageView.setContentDescription("Background music off");
                            imageView.setTag("BG".concat(":").concat("OFF"));
                        }
                    }
                    break;

                case 3: // "Recording"
                    if (!features.isRecordingEnabled()) {
                        imageView.setVisibility(View.GONE);
                    } else {
                        imageView.setImageResource(R.drawable.recording);
                        imageView.setContentDescription("Record yourself");
                        imageView.setTag("RECORDING".concat(":").concat("OFF"));
                        menuImages.put("RECORDING", imageView);
                    }
                    break;

                case 4: // "Info"
                    menuImages.put("INFO", imageView);
                    imageView.setImageResource(R.drawable.info);
                    imageView.setContentDescription("Information");
                    imageView.setTag("INFO".concat(":").concat("OFF"));
                    break;

                // Notes only appears when an asset at the root is teachernote.pdf, the name
                // openTeacherNote opens. The icon is set as the background, not the image.
                case 5: // "Notes"
                    boolean hasTeacherNote = false;
                    try {
                        String[] list = getContext().getAssets().list("");
                        //check if the asset has teachernote
                        for (String assetName : Arrays.asList(list)) {
                            if (assetName.equals("teachernote.pdf")) {
                                hasTeacherNote = true;
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (hasTeacherNote) {
                        imageView.setBackgroundResource(R.drawable.download);
                        imageView.setContentDescription("Notes");
                        imageView.setTag("DOWNLOADING".concat(":").concat("OFF"));
                        menuImages.put("DOWNLOADING", imageView);
                    } else
                        imageView.setVisibility(View.GONE);
                    break;

                case 6: // "Painting"
                    if (!features.isPaintEnabled()) {
                        imageView.setVisibility(View.GONE);
                    } else {
                        imageView.setImageResource(R.drawable.paint);
                        imageView.setContentDescription("Paint");
                        imageView.setTag("PAINT".concat(":").concat("OFF"));
                        menuImages.put("PAINT", imageView);
                    }
                    break;
            }
            // The listener is also set on views that are GONE; those cannot be tapped.
            imageView.setOnClickListener(this);
        } else {
            // Outside a BookActivity, icons are not added to menuImages and get no content
            // description. A position with no case keeps the layout's default image.
            switch (position) {
                case 0: // "Paint"
                    imageView.setImageResource(R.drawable.paint);
                    imageView.setTag("PAINT".concat(":").concat("ON"));
                    break;
                case 1: // "Share"
                    imageView.setImageResource(R.drawable.share);
                    imageView.setTag("SHARE".concat(":").concat("OFF"));
                    break;
                case 2:
                case 3: // "INFO"
                    imageView.setImageResource(R.drawable.info);
                    imageView.setTag("INFO".concat(":").concat("OFF"));
                    break;
            }
            imageView.setOnClickListener(this);
        }

        view.setTag(tag);

        return view;
    }

    private void setTagAndImage(ImageView iv, String tag, int resourceID) {
        iv.setTag(tag);
        iv.setImageResource(resourceID);
    }

    /**
     * When enable is null, the new state is the opposite of the tag's current one, so refreshState
     * toggles. For example, "BG:ON" gives isOff false, so enable is false, the tag becomes
     * "BG:OFF" and the icon bg_off. The button names contain neither "ON" nor "OFF", so the
     * replace calls only touch the state part. Tags such as DOWNLOADING or SHARE match no branch
     * and are left as they are.
     */
    @Override
    public void updateState(ImageView imageView, Boolean enable) {
        // get the tag
        String tag = (String) imageView.getTag();

        // if the enabled was not specified then check the tag
        if (enable == null)
            enable = isOff(tag);


        if (tag.startsWith("PLAY")) {
            if (enable)
                setTagAndImage(imageView, tag.replace("OFF", "ON"), R.drawable.stop);
            else
                setTagAndImage(imageView, tag.replace("ON", "OFF"), R.drawable.play);
        } else if (tag.startsWith("BG")) {
            if (enable)
                setTagAndImage(imageView, tag.replace("OFF", "ON"), R.drawable.bg_on);
            else
                setTagAndImage(imageView, tag.replace("ON", "OFF"), R.drawable.bg_off);

        } else if (tag.startsWith("LANGUAGE")) {
            if (enable)
                setTagAndImage(imageView, tag.replace("OFF", "ON"), R.drawable.language_on);
            else
                setTagAndImage(imageView, tag.replace("ON", "OFF"), R.drawable.language);

        } else if (tag.startsWith("RECORDING")) {
            if (enable)
                setTagAndImage(imageView, tag.replace("OFF", "ON"), R.drawable.recording_on);
            else
                setTagAndImage(imageView, tag.replace("ON", "OFF"), R.drawable.recording);
        } else if (tag.startsWith("PAINT")) {
            if (enable)
                setTagAndImage(imageView, tag.replace("OFF", "ON"), R.drawable.paint_on);
            else
                setTagAndImage(imageView, tag.replace("ON", "OFF"), R.drawable.paint);
        } else if (tag.startsWith("GAME")) {
            if (enable)
                setTagAndImage(imageView, tag.replace("OFF", "ON"), R.drawable.game_on);
            else
                setTagAndImage(imageView, tag.replace("ON", "OFF"), R.drawable.game);
        } else if (tag.startsWith("INFO")) {
            if (enable)
                setTagAndImage(imageView, tag.replace("OFF", "ON"), R.drawable.info_on);
            else
                setTagAndImage(imageView, tag.replace("ON", "OFF"), R.drawable.info);
        }
    }

    @Override
    public Hashtable<String, ImageView> getButtons() {
        return menuImages;
    }

    @Override
    public boolean areAllItemsEnabled() {

        // No row is selectable as a list item; clicks come only through each ImageView's own
        // listener.
        return false;
    }

    @Override
    public boolean isEnabled(int which) {

        return false;
    }

    @Override
    public int getCount() {
        // In a PaintActivity only positions 0 and 1 (paint and share) are built.
        if (context instanceof PaintActivity)
            return 2;
        else
            return 7;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            Log.d("Gravity:",
                    "getView() of PortraitMenyAdaptor.java: null " + position);
            convertView = createItemView(position, parent);
        } else {
            Log.d("Gravity:", "getView() of PortraitMenyAdaptor.java "
                    + position);
            // A recycled view is kept only when its id equals the requested position; otherwise a
            // new item is built.
            if (convertView.getId() != position)
                convertView = createItemView(position, parent);
        }

        return convertView;
    }

    public void refreshState(ImageView imageView) {


        updateState(imageView, null);

    }

    /**
     * Works out the new STATUS from the old tag before any refresh, updates the icon, then
     * broadcasts it. Outside a BookActivity no item is active.
     */
    @Override
    public void onClick(View view) {
        // create the intent that will carry the data
        Intent intent = new Intent("QBookNotification.action.MenuButtonClicked");


        ImageView imageView = (ImageView) view;

        // toggle the icon of the clicked item
        String itemTag=(String) view.getTag();
        String newStatus;
        if (
                isOff(itemTag)
        )
            newStatus = "ON";
        else
            newStatus = "OFF";
        BookActivity activity = context instanceof BookActivity ? (BookActivity) context : null;

        // The icon toggles when no panel is open, when the clicked tag starts with the open
        // panel's name, or always for BG and PLAY. For example, with panel "LANGUAGE" open,
        // clicking "RECORDING:OFF" keeps its icon but still broadcasts STATUS "ON".
        if (
                activity == null ||
                        activity.getMenuState().getCurrentPanel().equals("") ||
                        itemTag.startsWith(activity.getMenuState().getCurrentPanel()) ||
                        itemTag.startsWith("BG") ||
                        itemTag.startsWith("PLAY")
        )
            refreshState(imageView);
        if (itemTag.startsWith("PLAY")) {
            intent.putExtra("NAME", "PLAY");
            intent.putExtra("STATUS", newStatus);
            sendBroadcast(intent);
        } else if (itemTag.startsWith("BG")) {
            intent.putExtra("NAME", "BG");
            intent.putExtra("STATUS", newStatus);
            sendBroadcast(intent);
        } else if (itemTag.startsWith("LANGUAGE")) {
            intent.putExtra("NAME", "LANGUAGE");
            intent.putExtra("STATUS", newStatus);
            sendBroadcast(intent);
        } else if (itemTag.startsWith("RECORDING")) {
            intent.putExtra("NAME", "RECORDING");
            intent.putExtra("STATUS", newStatus);
            sendBroadcast(intent);
        } else if (itemTag.startsWith("PAINT")) {
            intent.putExtra("NAME", "PAINT");
            intent.putExtra("STATUS", newStatus);
            sendBroadcast(intent);
        } else if (itemTag.startsWith("GAME")) {
            intent.putExtra("NAME", "GAME");
            intent.putExtra("STATUS", newStatus);
            sendBroadcast(intent);
        } else if (itemTag.startsWith("INFO")) {
            intent.putExtra("NAME", "INFO");
            intent.putExtra("STATUS", newStatus);
            sendBroadcast(intent);
        } else if (itemTag.startsWith("DOWNLOADING")) {
            // Notes sends no broadcast and only opens the PDF.
            openTeacherNote();
        }
    }

    private static class MenuItemTag {
    }
}
