/*
 * Hosts the book. It takes the PageSize the application holds, hands its pages to a ViewPager
 * through PagesAdapter, and wires a DrawerController whose thumbnail list jumps between pages.
 * Page changes, autoplay on and off, and device tilt go out as local broadcasts. A
 * TextBlockFinishedPlaying broadcast for the current page moves autoplay on by one page. Page
 * fragments call back for the touch lock, image dialogs, picture cards, video and capture.
 * currentFragment, kept up to date by setPrimaryItem, is where those calls are sent.
 * currentPageIndex is 0-based, while every page number it exchanges is 1-based.
 */
package com.welbebex.android.qbook.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.welbebex.android.qbook.EventBusHolder;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.model.ImageAsset;
import com.welbebex.android.qbook.model.MenuFeatures;
import com.welbebex.android.qbook.model.Page;
import com.welbebex.android.qbook.model.PageOptions;
import com.welbebex.android.qbook.model.PageSize;
import com.welbebex.android.qbook.model.PlaybackSettings;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.QBookViewPager;
import com.welbebex.android.qbook.views.ThumbnailAdapter;
import com.welbebex.android.qbook.views.VideoExpandAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The book screen: the pages in a swipeable pager, the drawer menu, autoplay, and the picture
 * cards the reader fills from the photo picker.
 */
public class BookActivity extends DrawerHostActivity implements SensorEventListener {

    /**
     * Lets onActivityResult recognise the photo picker's result.
     */
    private static final int PICK_PHOTO_REQUEST = 201;
    /**
     * Public so page fragments can request capture permissions with it; onRequestPermissionsResult
     * ignores any other code.
     */
    public static final int CAPTURE_PERMISSION_REQUEST = 202;

    /**
     * Static, so they outlive this instance; onActivityResult stores the picked picture under
     * pendingPhotoKey, so it must be set before openPhotoPicker.
     */
    public static int pendingPhotoElementId = 0;
    public static String pendingPhotoKey = "";

    public QBookViewPager viewPager;
    public MediaController mediaController;
    public View menuButton;
    /**
     * 0-based pager position, saved in onSaveInstanceState and restored in onCreate.
     */
    protected int currentPageIndex = 0;
    protected DrawerController drawerController;

    private PageSize book;
    private List<Page> pages;
    private PageFragment currentFragment;
    private ArrayList<DrawerController.FilterItem> filterItems;
    private boolean autoPlayOn = false;
    /**
     * volatile so a write from any thread through setPageLoaded is seen by isTouchLocked.
     */
    private volatile boolean pageLoaded = false;
    private BroadcastReceiver autoPlayReceiver;
    /**
     * Card key to its ImageView, filled by registerPictureView and looked up by loadPicture.
     */
    private final Map<String, ImageView> pictureViews = new HashMap<>();
    private VideoView videoView;
    private PlaybackSettings videoElement;
    private VideoExpandAnimator videoExpander;

    /**
     * One PageFragment per Page; FragmentStatePagerAdapter drops fragments that go off screen and
     * keeps their saved state.
     */
    private class PagesAdapter extends FragmentStatePagerAdapter {

        PagesAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return PageFragment.newInstance(pages.get(position), BookActivity.this);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        // Every page is built again when the language changes.
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged recreate each fragment instead of keeping
            // the existing ones.
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this for the visible page, so currentFragment follows the page the
            // reader sees.
            currentFragment = (PageFragment) object;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_book);

        // The application's book must be set before this screen starts; the page list is read from
        // it once.
        book = ((EventBusHolder) getApplication()).book;
        pages = book.getPages();
        if (savedInstanceState != null) {
            // Restores the page shown before the activity was recreated.
            currentPageIndex = savedInstanceState.getInt("currentPageIndex", 0);
        }

        mainRoot = findViewById(R.id.mainRoot);
        menuButton = findViewById(R.id.ImageView_Hamburger);
        viewPager = (QBookViewPager) findViewById(R.id.book_pager);
        viewPager.setAdapter(new PagesAdapter());
        // false jumps straight to the restored page without the scroll animation.
        viewPager.setCurrentItem(currentPageIndex, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPageIndex = position;
                Intent intent = new Intent("QBookNotification.action.PageChanged");
                // Broadcast page numbers are 1-based: index 0 goes out as page 1.
                intent.putExtra("QBookNotification.param.PageNumber", position + 1);
                intent.putExtra("QBookNotification.param.IsAutoPlayOn", autoPlayOn);
                LocalBroadcastManager.getInstance(BookActivity.this).sendBroadcast(intent);
            }
        });

        // The controller reads its thumbnails and filters from the book's database at this path.
        drawerController = new DrawerController(this, book.getDatabasePath());
        drawerController.getThumbnailList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is the page number (queryPages).
                goToPage((int) id);
                // Closes the drawer after the jump.
                drawerController.toggleMenu();
            }
        });

        // While autoplay is on, a page whose text has finished hands over to the next page; the
        // last page turns autoplay off.
        autoPlayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int pageNumber = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
                // Ignored when autoplay is off or when the finished page is not the current one.
                if (!autoPlayOn || pageNumber != getCurrentPageNumber()) {
                    return;
                }
                // Example with 5 pages: page 3 finishes, 3 < 5, and setCurrentItem(3) shows index
                // 3, which is page 4; when page 5 finishes, playback stops.
                if (pageNumber < getPageCount()) {
                    viewPager.setCurrentItem(pageNumber);
                } else {
                    stopPlayback();
                }
            }
        };
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(autoPlayReceiver,
                new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));
    }

    // While the book shows, the device's tilt moves the parallax images (ParallaxLayout).
    @Override
    protected void onResume() {
        super.onResume();
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Devices without a rotation vector sensor get no tilt events and no parallax movement.
        if (rotation != null) {
            sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        // Unregistering on pause stops sensor updates and broadcasts while the screen is not
        // shown.
        super.onPause();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // getOrientation fills azimuth, pitch and roll in radians at indices 0, 1 and 2; pitch and
        // roll are sent in degrees.
        float[] rotation = new float[9], angles = new float[3];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, angles);
        Intent intent = new Intent("QBookNotification.action.ParallaxMoving");
        intent.putExtra("rotationPitch", (float) Math.toDegrees(angles[1]));
        intent.putExtra("rotationRoll", (float) Math.toDegrees(angles[2]));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentPageIndex", currentPageIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(autoPlayReceiver);
    }

    @Override
    public void onBackPressed() {
        // handleBack returns true when it used Back to close a panel or the drawer; only otherwise
        // does the screen handle Back itself.
        if (!drawerController.handleBack()) {
            super.onBackPressed();
        }
    }

    // ---- pages

    /** 1-based. */
    public int getCurrentPageNumber() {
        // Example: index 0 is page 1.
        return currentPageIndex + 1;
    }

    public int getPageCount() {
        return pages.size();
    }

    public void goToPage(int pageNumber) {
        // Converts the 1-based page number to the 0-based pager index, so page 4 selects index 3.
        viewPager.setCurrentItem(pageNumber - 1);
    }

    /** Opens the page an asset links to (its page number). */
    public void openLinkedPage(String linkedPage) {
        try {
            // trim accepts values such as " 4 "; text that is not a number only logs a warning and
            // the page stays.
            goToPage(Integer.parseInt(linkedPage.trim()));
        } catch (NumberFormatException e) {
            Log.w("BookActivity", "Not a page number: " + linkedPage);
        }
    }

    public PageSize getBook() {
        return book;
    }

    public PageOptions getPageOptions() {
        return book.getPageOptions();
    }

    public MenuFeatures getMenuFeatures() {
        return book.getMenuFeatures();
    }

    public void setPageLoaded(boolean loaded) {
        pageLoaded = loaded;
    }

    /** The first or the last page has finished loading: nothing more to prepare for the edges. */
    public void onEdgePageLoaded() {
    }

    /**
     * Touch on the page is ignored until a page has loaded, and during autoplay (a touch would stop
     * the reading and end the page).
     */
    public boolean isTouchLocked() {
        // Locked while autoplay runs and until a page reports it has loaded.
        return autoPlayOn || !pageLoaded;
    }

    /** A tap on the page closes the menu. */
    public void onUserTouch() {
        // Only closes the menu; a tap with the menu closed does nothing.
        if (drawerController.isMenuOpen()) {
            drawerController.toggleMenu();
        }
    }

    /** Saves the language and builds every page again in it. */
    public void switchLanguage(String language) {
        // commit writes synchronously, so the new language is stored before the pages and
        // queryPages read it.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString("Main.CurrentLanguage", language).commit();
        // With POSITION_NONE this rebuilds every page fragment in the new language.
        viewPager.getAdapter().notifyDataSetChanged();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getDatabasePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // The thumbnail list gets a new adapter over a fresh cursor for the new language.
        drawerController.getThumbnailList().setAdapter(new ThumbnailAdapter(this, queryPages(db), drawerController));
    }

    // ---- menu and drawer

    public void showMainMenu() {
        // Toggles only when closed, so calling it twice does not close the menu again.
        if (!drawerController.isMenuOpen()) {
            drawerController.toggleMenu();
        }
    }

    /** The simple menu is the same drawer. */
    public void showSimpleMenu() {
        showMainMenu();
    }

    public DrawerController getMenuState() {
        return drawerController;
    }

    public ArrayList<DrawerController.FilterItem> getFilterItems() {
        // Loaded once on first use and cached for the life of the activity.
        if (filterItems == null) {
            filterItems = drawerController.loadFilters();
        }
        return filterItems;
    }

    @Override
    public Cursor queryPages(SQLiteDatabase db) {
        // The stored language, or the default language resource when none has been chosen yet.
        String language = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("Main.CurrentLanguage", EventBusHolder.getInstance().getDefaultLanguage());
        // Joins each page to its scale 1 thumbnail asset for the filter named after the language,
        // ordered by page number; aliasing page_number as _id is what lets the list's item id
        // serve as the page number.
        return db.rawQuery("SELECT p.page_number as _id, a.width, a.height, a.content"
                + " FROM pages p, page_thumbs pt, page_thumbs_filters ptf, filters f, assets a"
                + " WHERE f.name = ? AND pt.id = ptf.page_thumb_id AND f.id = ptf.filter_id"
                + " AND pt.asset_id = a.id AND p.id = pt.page_id AND a.scale = 1"
                + " ORDER BY p.page_number", new String[]{language});
    }

    /** The drawer has closed: the pages swipe again (opening the menu stopped them). */
    @Override
    public void onPanelAction(String action) {
        // Swiping is re-enabled for every action, including "".
        viewPager.setIsScrollEnabled(true);
        // The only action handled here; any other value just re-enables swiping.
        if ("LAUNCH_PAINT_MODE".equals(action)) {
            // PaintActivity opens on the sketch it reads from this preference.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putInt("PaintActivity.SKETCH_POS", currentPageIndex).commit();
            Intent intent = new Intent(this, PaintActivity.class);
            // PaintActivity gets the book's database path, scale and page size.
            intent.putExtra("bookPath", book.getDatabasePath());
            intent.putExtra("scaleFactor", book.getScale());
            intent.putExtra("loadFromAssets", false);
            intent.putExtra("sketchWidth", book.getWidth());
            intent.putExtra("sketchHeight", book.getHeight());
            startActivity(intent);
        }
    }

    // ---- autoplay

    public boolean isPlaying() {
        return autoPlayOn;
    }

    public void startPlayback() {
        startAutoPlay();
    }

    /** Reads the current page aloud, then page after page. */
    public void startAutoPlay() {
        // The flag is set first, so finish events that arrive after this broadcast are acted on by
        // autoPlayReceiver.
        autoPlayOn = true;
        Intent intent = new Intent("QBookNotification.action.AutoPlayTurnedOn");
        intent.putExtra("QBookNotification.param.PageNumber", getCurrentPageNumber());
        intent.putExtra("QBookNotification.param.IsAutoPlayOn", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void stopPlayback() {
        // Once the flag is cleared, autoPlayReceiver ignores finish events and isTouchLocked
        // depends only on pageLoaded.
        autoPlayOn = false;
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("QBookNotification.action.AutoPlayTurnedOff"));
    }

    // ---- recording and capture

    /** A capture recording was saved: its popup opens again with play, share and delete. */
    public void onCaptureRecorded() {
        // Kept in a final local because currentFragment may point to another page by the time the
        // posted runnable runs.
        final PageFragment fragment = currentFragment;
        if (fragment != null && fragment.recordAudioView != null) {
            // Posting defers the click until the pager has finished its current UI work.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    fragment.recordAudioView.callOnClick();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other requests, or with no visible page, are ignored.
        if (requestCode != CAPTURE_PERMISSION_REQUEST || currentFragment == null) {
            return;
        }
        // Any denied permission abandons the capture.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        PageFragment fragment = currentFragment;
        // An empty result array, which Android gives when the request was cancelled, shares
        // nothing.
        if (grantResults.length > 0 && fragment.captureElement != null) {
            fragment.shareImage(fragment.captureTarget, fragment.hideSelf, fragment.captureElement);
        }
    }

    // ---- images and picture cards

    /** Shows the image in a dialog and plays the sound that goes with it. */
    public void showImage(ImageAsset image, ImageAsset audio) {
        // Full-screen black dialog; a tap on the image dismisses it.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (image != null) {
            imageView.setImageBitmap(image.getBitmap());
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(imageView);
        if (audio != null) {
            final MediaPlayer player = new MediaPlayer();
            try {
                // The URI carries the book's database path as its path and the asset id as "id",
                // the form BookContentProvider.openFile reads.
                player.setDataSource(this, Uri.parse("content://" + getPackageName()
                        + book.getDatabasePath() + "?id=" + audio.getId()));
                player.prepare();
                player.start();
            } catch (Exception e) {
                // A sound that fails to play is only logged; the image still shows.
                Log.e("BookActivity", "Image sound failed: " + e.getMessage());
            }
            // The player is released whenever the dialog is dismissed.
            dialog.setOnDismissListener(d -> player.release());
        }
        dialog.show();
    }

    public void registerPictureView(String key, ImageView view) {
        // Registering a key again replaces the earlier view.
        pictureViews.put(key, view);
    }

    /** Shows the picture kept for the card, if the reader chose one. */
    public void loadPicture(String key) {
        File file = pictureFile(key);
        final ImageView view = pictureViews.get(key);
        // Nothing happens without a registered view or a stored picture for the key.
        if (view == null || !file.exists()) {
            return;
        }
        // Decoded on the calling thread and set on the UI thread, so this may be called from a
        // background thread.
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setImageBitmap(bitmap);
            }
        });
    }

    public void selectPhotoElement(int elementId) {
        pendingPhotoElementId = elementId;
    }

    public void openPhotoPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker and a result without a URI are ignored.
        if (requestCode != PICK_PHOTO_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            InputStream in = getContentResolver().openInputStream(data.getData());
            // Overwrites any picture stored earlier for this key.
            copy(in, pictureFile(pendingPhotoKey));
            loadPicture(pendingPhotoKey);
        } catch (Exception e) {
            // On failure the card keeps its current image.
            Log.e("BookActivity", "Picture not kept: " + e.getMessage());
        }
    }

    private File pictureFile(String key) {
        File dir = new File(getFilesDir(), "pictures");
        // Creates the pictures directory on first use; an existing directory is left as is.
        dir.mkdirs();
        // Each character that is not a letter, digit, '=', '_', '.' or '-' becomes '_', so "page
        // 3/card" is stored as "page_3_card".
        return new File(dir, key.replaceAll("[^A-Za-z0-9=_.-]", "_"));
    }

    private static void copy(InputStream in, File target) throws java.io.IOException {
        // try-with-resources closes both streams, including the input stream passed in.
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    // ---- video

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    public void setVideoElement(PlaybackSettings videoElement) {
        this.videoElement = videoElement;
    }

    public void setVideoExpander(VideoExpandAnimator videoExpander) {
        this.videoExpander = videoExpander;
    }

    /** Shrinks the sign-language video to its corner, or brings it back when it is small. */
    public void minimizeVideo(View button) {
        if (videoExpander == null) {
            // Does nothing until a page has set an expander.
            return;
        }
        if (videoExpander.isCollapsed()) {
            videoExpander.expand();
        } else {
            videoExpander.collapse();
        }
    }

    /**
     * Plays the video file in the current page's VideoView; a page without one shows it in the
     * full-screen player.
     */
    public void playVideo(String fileName) {
        VideoView view = currentFragment != null ? currentFragment.getVideoView() : null;
        // With no visible page or no VideoView on it, the video plays in FullScreenVideoActivity
        // instead.
        if (view == null) {
            Intent intent = new Intent(this, FullScreenVideoActivity.class);
            intent.putExtra("VideoFile", fileName);
            startActivity(intent);
            return;
        }
        // The name is lowercased for both the asset lookup and the cache file: "Intro.MP4" becomes
        // "intro.mp4".
        startVideo(view, currentFragment.getVideoElement(), fileName.toLowerCase());
    }

    private void startVideo(VideoView view, PlaybackSettings element, String assetName) {
        // VideoView plays files, not assets: the video is copied out of the assets once.
        File file = new File(getCacheDir(), assetName);
        try {
            // A copy already in the cache is reused without reading the asset again.
            if (!file.exists()) {
                copy(getAssets().open(assetName), file);
            }
        } catch (Exception e) {
            Log.e("BookActivity", "Video not found: " + assetName);
            // Leaves the view and the stored element untouched when the asset cannot be copied.
            return;
        }
        // Remembered so later calls act on the view and element now playing.
        setVideoView(view);
        setVideoElement(element);
        view.setVideoPath(file.getAbsolutePath());
        view.start();
    }
}
