package com.welbebex.android.qbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.DrawerController;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TryDrawer {

    static void settle(Activity a, int ms) {
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View root = a.getWindow().getDecorView();
            if (root.getWidth() > 0) root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }
    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    static void click(Activity a, String tag) { View v = a.getWindow().getDecorView().findViewWithTag(tag); System.out.println("click " + tag + " -> " + v); v.performClick(); settle(a, 1000); }
    static String panel(Activity a) { StringBuilder sb = new StringBuilder(); collect(a.findViewById(R.id.left_drawer_2), sb); return "w=" + a.findViewById(R.id.left_drawer_2).getWidth() + " [" + sb + "]"; }
    static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append("|");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
    static void state(String l, BookActivity a) {
        DrawerController dc = a.getMenuState();
        System.out.println(l + ": open=" + dc.isMenuOpen() + " panel=" + dc.getCurrentPanel() + " page=" + a.getCurrentPageNumber() + " " + panel(a));
    }
    static void thumbs(BookActivity a) {
        ListView t = a.getMenuState().getThumbnailList();
        for (int i = 0; i < t.getChildCount(); i++) {
            View row = t.getChildAt(i);
            ImageView iv = row.findViewById(i);
            Bitmap b = iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
            System.out.println("  row " + i + " id=" + t.getItemIdAtPosition(i) + " sel=" + (row.findViewById(R.id.SelectedImage).getVisibility() == View.VISIBLE)
                + " shown=" + row.isShown() + " band=" + (b == null ? "none" : Integer.toHexString(b.getPixel(b.getWidth() / 2, b.getHeight() - 2))));
        }
    }
    static PageFragment shown(BookActivity a) throws Exception {
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            settle(a, 50);
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (f instanceof PageFragment && f.isResumed() && ((PageFragment) f).isPageReady()
                        && ((PageFragment) f).getPage().getNumber() == a.getCurrentPageNumber()) return (PageFragment) f;
        }
        throw new AssertionError("no page");
    }

    void run(String o) throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        settle(a, 500);
        state("start", a);
        a.menuButton.performClick();
        settle(a, 1000);
        state("hamburger", a); thumbs(a); shot(a, o + "-drawer");
        ListView t = a.getMenuState().getThumbnailList();
        t.performItemClick(t.getChildAt(2), 2, t.getItemIdAtPosition(2));
        settle(a, 1000);
        state("thumb2", a);
        a.menuButton.performClick(); settle(a, 1000); state("reopen", a); thumbs(a);
        click(a, "LANGUAGE:OFF"); state("lang", a);
        click(a, "INFO:OFF"); state("info", a); shot(a, o + "-info");
        System.out.println("lang tag now " + a.getWindow().getDecorView().findViewWithTag("LANGUAGE:OFF") + " info on " + a.getWindow().getDecorView().findViewWithTag("INFO:ON"));
        if (a.getWindow().getDecorView().findViewWithTag("RECORDING:OFF") != null) { click(a, "RECORDING:OFF"); state("rec", a); }
        if (a.getWindow().getDecorView().findViewWithTag("GAME:OFF") != null) { click(a, "GAME:OFF"); state("game", a); }
        a.onBackPressed(); settle(a, 1000); state("back1", a);
        System.out.println("tags on: " + a.getWindow().getDecorView().findViewWithTag("INFO:ON") + a.getWindow().getDecorView().findViewWithTag("RECORDING:ON"));
        a.onBackPressed(); settle(a, 1000); state("back2 finishing=" + a.isFinishing(), a);
        a.onBackPressed(); settle(a, 300); System.out.println("back3 finishing=" + a.isFinishing());
    }

    @Test @Config(qualifiers = "w1024dp-h768dp-land")
    public void landscape() throws Exception { run("land"); }

    @Test
    public void portrait() throws Exception { run("port"); }

    @Test @Config(qualifiers = "w1024dp-h768dp-land")
    public void languageAndInfo() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        a.viewPager.setCurrentItem(3);
        PageFragment p = shown(a);
        System.out.println("inputs " + p.getTextInputs().size());
        EditText box = p.getTextInputs().get(0);
        box.requestFocus(); box.setText("Ana"); box.clearFocus(); a.findViewById(R.id.book_pager).requestFocus();
        settle(a, 200);
        System.out.println("prefs " + prefs.getAll());
        a.menuButton.performClick(); settle(a, 1000);
        click(a, "INFO:OFF"); state("info", a);
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        a.findViewById(R.id.left_drawer_2).findViewsWithText(found, a.getString(R.string.panel_info_reset), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick(); settle(a, 300);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnCancelReset).performClick(); settle(a, 300);
        System.out.println("after cancel: " + prefs.getAll() + " showing=" + d.isShowing() + " box=" + shown(a).getTextInputs().get(0).getText());
        found.get(0).performClick(); settle(a, 300);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnOkToReset).performClick(); settle(a, 1000);
        System.out.println("after ok: " + prefs.getAll() + " showing=" + d.isShowing() + " box=[" + shown(a).getTextInputs().get(0).getText() + "] same=" + (box == shown(a).getTextInputs().get(0)));
        // language
        click(a, "LANGUAGE:OFF"); state("lang", a); thumbs(a);
        found.clear();
        a.findViewById(R.id.left_drawer_2).findViewsWithText(found, "Español", View.FIND_VIEWS_WITH_TEXT);
        System.out.println("found " + found);
        ((View) found.get(0).getParent()).performClick(); settle(a, 1500);
        state("switched " + prefs.getString("Main.CurrentLanguage", null), a);
        a.viewPager.setCurrentItem(0); settle(a, 500);
        System.out.println("page1 text " + shown(a).getPageViews().get(0).getText());
        a.menuButton.performClick(); settle(a, 1000); state("reopen", a); thumbs(a); shot(a, "lang-es");
    }

    @Test @Config(qualifiers = "w1024dp-h768dp-land")
    public void restricted() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        System.out.println("restricted=" + EventBusHolder.getInstance().isRestricted());
        a.menuButton.performClick(); settle(a, 1000);
        java.util.List<String> tags = new java.util.ArrayList<>();
        for (String t : new String[]{"PLAY:OFF", "BG:ON", "LANGUAGE:OFF", "INFO:OFF", "RECORDING:OFF", "PAINT:OFF", "DOWNLOADING:OFF"}) {
            View v = a.getWindow().getDecorView().findViewWithTag(t);
            if (v != null && v.isShown()) tags.add(t);
        }
        System.out.println("R shown tags " + tags + " menu rows " + ((ListView) ((ViewGroup) a.findViewById(R.id.Drawer_LinearLayout_First)).getChildAt(((ViewGroup) a.findViewById(R.id.Drawer_LinearLayout_First)).getChildCount() - 1)).getChildCount());
        click(a, "LANGUAGE:OFF"); state("R lang", a);
        click(a, "INFO:OFF"); state("R info", a);
        shot(a, "restricted");
    }

    @Test @Config(qualifiers = "w768dp-h1024dp-port")
    public void tablet() throws Exception { run("tab"); }

    @Test
    public void teacherNote() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        a.menuButton.performClick(); settle(a, 1000);
        click(a, "DOWNLOADING:OFF");
        Intent it = shadowOf(a).getNextStartedActivity();
        System.out.println("note: " + it + " data=" + it.getData() + " type=" + it.getType() + " flags=" + it.getFlags());
        File f = new File(a.getExternalFilesDir(null), "PDFs/teachernote.pdf");
        System.out.println("file " + f + " exists=" + f.exists() + " len=" + f.length());
        System.out.println("resolved bytes=" + a.getContentResolver().openInputStream(it.getData()).readAllBytes().length);
    }
}
