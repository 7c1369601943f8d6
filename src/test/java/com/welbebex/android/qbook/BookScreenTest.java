/*
 * Robolectric tests that start the book on a landscape tablet configuration and check what the
 * reader sees and what the app sends out. Each test starts a BookActivity through TestHost, moves
 * to a page with go and reaches page elements by name through element and the local helpers. It
 * then acts by touch, taps, sensor events, focus changes or activity results. Results are read
 * back from views, default shared preferences, started intents, dialogs and toasts, so many steps
 * first let queued work run through TestHost.settle or idle. Native graphics mode makes pixel and
 * bitmap comparisons meaningful.
 */
package com.welbebex.android.qbook;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.PageNumberView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.welbebex.android.qbook.TestHost.element;
import static com.welbebex.android.qbook.TestHost.go;
import static com.welbebex.android.qbook.TestHost.settle;
import static com.welbebex.android.qbook.TestHost.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The book screen: pages, 502 buttons, links, typed input, capture and picture cards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land") // a landscape page fits the screen's width: a swipe turns it
public class BookScreenTest {

    /**
     * Depth-first walk that adds root first, then each child's matches in child order; a view that
     * is not a ViewGroup yields at most itself. Callers rely on this order when they take get(0),
     * such as the first PageNumberView or Switch of a page.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Resolves a named element of the page through TestHost.element and returns the view bound to
     * it.
     */
    private static View view(PageFragment page, String name) {
        return element(page, name).getView();
    }

    /**
     * Reads the first PageNumberView under the page's root view; a page without one throws
     * IndexOutOfBoundsException and fails the test.
     */
    private static String number(PageFragment page) {
        return views(page.getView(), PageNumberView.class).get(0).getText().toString();
    }

    @Test
    public void swipeAndGoToPageShowNumberAndElementsAnd502TogglesItsChild() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        PageFragment cover = go(a, 1);
        assertEquals("1", number(cover));

        View pager = a.viewPager;
        // The drag runs along the vertical middle of the pager, in its own coordinates.
        float y = pager.getHeight() / 2f, w = pager.getWidth();
        long t = SystemClock.uptimeMillis();
        // DOWN at 0.9 of the width, then eight MOVEs 10 ms apart that step left by 0.1 of the
        // width (0.8 down to 0.1), then UP at 0.1 after 90 ms: a right-to-left drag over 80% of
        // the width, which must turn page 1 to page 2.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
        assertEquals(2, a.getCurrentPageNumber());
        // The swipe is checked by page number only; go then fetches page 2's fragment for the
        // element checks.
        PageFragment pond = go(a, 2);
        // The section title carries the page number on a second line.
        assertEquals("At the pond\n2", ((TextView) view(pond, "section_title")).getText().toString());
        assertTrue(view(pond, "text_en").isShown() && view(pond, "frog_anim").isShown());

        // lily_button toggles flower: hidden at first, shown after one tap, hidden again after the
        // next.
        View lily = view(pond, "lily_button"), flower = view(pond, "flower");
        assertFalse(flower.isShown());
        tap(lily);
        assertTrue(flower.isShown());
        tap(lily);
        assertFalse(flower.isShown());

        PageFragment todo = go(a, 4);
        assertEquals("4", number(todo));
        // The first text input and the photo card must both be visible on page 4.
        assertTrue(todo.getTextInputs().get(0).isShown() && view(todo, "photo_card").isShown());
    }

    @Test
    public void tiltMovesTheParallaxCloudsAndALevelDeviceLeavesThem() throws Exception {
        // The rotation sensor is added before the activity starts so that it exists when the book
        // looks for sensors; sendSensorEventToListeners reaches only listeners already registered.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        BookActivity a = (BookActivity) TestHost.start();
        View clouds = view(go(a, 1), "clouds");
        settle(a, 100);
        // Margins are read later from this same params object, so the test expects the clouds to
        // be moved by changing it in place; left and top keep the baseline.
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) clouds.getLayoutParams();
        int left = at.leftMargin, top = at.topMargin;

        // An all-zero rotation vector stands for a level device: margins and both rotations must
        // stay as they were.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0, 0, 0}).build());
        settle(a, 200);
        assertTrue(left == at.leftMargin && top == at.topMargin && clouds.getRotationX() == 0 && clouds.getRotationY() == 0);

        // A small tilt about x and y; after settling, both margins and both rotations must differ
        // from the baseline.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[]{0.07f, 0.05f, 0}).build());
        settle(a, 200); // a step a draw
        assertTrue(left != at.leftMargin && top != at.topMargin && clouds.getRotationX() != 0 && clouds.getRotationY() != 0);
    }

    @Test
    public void coverLinksOpenTheWebPdfAndMenuAndSwitchLanguage() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        PageFragment cover = go(a, 1);
        tap(view(cover, "web_link"));
        // getNextStartedActivity removes the intent it returns, so each check reads the one
        // started by the tap just before.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/", web.getDataString());

        tap(view(cover, "teacher_note"));
        Dialog pdf = ShadowDialog.getLatestDialog();
        // The teacher note opens as a dialog holding the pdfView.
        assertTrue(pdf.isShowing() && pdf.findViewById(R.id.pdfView) != null);
        pdf.dismiss();

        tap(view(cover, "spanish_button")); // 5001: the language filter of index 1
        // The chosen language is stored in default shared preferences under Main.CurrentLanguage.
        assertEquals("Español", PreferenceManager.getDefaultSharedPreferences(a).getString("Main.CurrentLanguage", null));
        // Page 1 is fetched again after each switch and its first page view must show the title in
        // the new language.
        cover = go(a, 1);
        assertEquals("La Ranita", cover.getPageViews().get(0).getText().toString());
        tap(view(cover, "english_link"));
        cover = go(a, 1);
        assertEquals("The Little Frog", cover.getPageViews().get(0).getText().toString());

        tap(view(cover, "menu_link"));
        // Waits for the drawer to finish opening before its state is read.
        settle(a, 1000);
        assertTrue(a.getMenuState().isMenuOpen());
    }

    @Test
    public void pageLinksHideSiblingShowImageScrollAndBookmark() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        // start_link jumps from the cover to page 2.
        tap(view(go(a, 1), "start_link"));
        assertEquals(2, a.getCurrentPageNumber());
        PageFragment pond = go(a, 2);
        View flower = view(pond, "flower");
        // The flower is shown first, so the hidden state checked next can only come from
        // close_flower.
        tap(view(pond, "lily_button"));
        tap(view(pond, "close_flower"));
        assertFalse(flower.isShown());

        PageFragment song = go(a, 3);
        tap(view(song, "show_frog"));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // The dialog's first ImageView must hold a bitmap with the same size and pixels as the
        // first asset of the show_frog element.
        Bitmap frog = ((BitmapDrawable) views(shown.getWindow().getDecorView(), ImageView.class).get(0).getDrawable()).getBitmap();
        assertTrue(frog.sameAs(element(song, "show_frog").getAssets().get(0).getBitmap()));
        shown.dismiss();

        PageFragment todo = go(a, 4);
        // to_bottom must scroll the container down and to_top back to exactly zero; bookmark then
        // returns to page 1.
        tap(view(todo, "to_bottom"));
        assertTrue(todo.scrollContainer.getScrollY() > 0);
        tap(view(todo, "to_top"));
        assertEquals(0, todo.scrollContainer.getScrollY());
        tap(view(todo, "bookmark"));
        assertEquals(1, a.getCurrentPageNumber());
    }

    @Test
    public void typedTextAndSwitchComeBackEmptyBoxSavesNothingResetEmptiesIt() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        PageFragment todo = go(a, 4);
        EditText name = todo.getTextInputs().get(0);
        // Focusing and leaving an empty box must not create the Textbox-name key.
        name.requestFocus();
        name.clearFocus();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("Textbox-name"));
        name.requestFocus();
        name.setText("Ann");
        name.clearFocus();
        // The notes box is the EditText that is not the name box, so the test does not depend on
        // the boxes' order.
        EditText notes = views(todo.getView(), EditText.class).stream().filter(e -> e != name).findFirst().get();
        notes.requestFocus();
        notes.setText("Frogs jump");
        notes.clearFocus();
        // Turns the page's first switch on; it must still be checked after going to page 1 and
        // back.
        views(todo.getView(), Switch.class).get(0).performClick();

        go(a, 1);
        todo = go(a, 4);
        List<String> texts = new ArrayList<>();
        // The two entries are checked without regard to which box holds which.
        for (EditText e : views(todo.getView(), EditText.class)) texts.add(e.getText().toString());
        assertTrue(texts.contains("Ann") && texts.contains("Frogs jump"));
        assertTrue(views(todo.getView(), Switch.class).get(0).isChecked());

        // reset_name must empty the name box and remove its stored key.
        tap(view(todo, "reset_name"));
        assertEquals("", todo.getTextInputs().get(0).getText().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).contains("Textbox-name"));
    }

    @Test
    public void captureAsksForStorageThenSharesPagePng() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        // Sharing without storage permission asks for it under request code 202.
        tap(view(go(a, 3), "share_page"));
        assertEquals(202, shadowOf(a).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Both permissions are granted in the shadow application and the result is delivered by
        // hand, as the test must call onRequestPermissionsResult itself.
        shadowOf(a.getApplication()).grantPermissions(storage);
        a.onRequestPermissionsResult(202, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The started intent carries the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // If no stream was attached, the failure message is the text of the latest toast.
        assertNotNull(ShadowToast.getTextOfLatestToast(), png);
        assertTrue(png.getPath().endsWith("frog_page.png"));
        // inJustDecodeBounds reads only the image header, enough to learn the MIME type without
        // decoding pixels.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(a.getContentResolver().openInputStream(png), null, size);
        assertEquals("image/png", size.outMimeType);
    }

    @Test
    public void chosenPictureShowsInCardAndStaysAfterReopening() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        // choose_photo must start a GET_CONTENT request for any image type and wait for its
        // result.
        tap(view(go(a, 4), "choose_photo"));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A 20 by 20 opaque red PNG; pixel (10, 10) lies in its middle.
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver serves these PNG bytes for the chosen content URI.
        shadowOf(a.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(bytes.toByteArray()));
        // The picture is returned as the result of that same pick intent.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        // Lets the app finish loading the picture before the card is read.
        TestHost.idle();
        ImageView card = (ImageView) view(go(a, 4), "photo_card");
        assertEquals(0xffff0000, ((BitmapDrawable) card.getDrawable()).getBitmap().getPixel(10, 10));

        // Going to page 1 and back, the card must still show the red picture.
        go(a, 1);
        card = (ImageView) view(go(a, 4), "photo_card");
        assertEquals(0xffff0000, ((BitmapDrawable) card.getDrawable()).getBitmap().getPixel(10, 10));
    }
}
