package com.welbebex.android.qbook;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.model.PlaybackSettings;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.PageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TryBookA2 {

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    static PageFragment current(BookActivity a) throws Exception {
        for (int i = 0; i < 200; i++) {
            TestHost.idle();
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (f instanceof PageFragment && f.isResumed() && ((PageFragment) f).getPage().getNumber() == a.getCurrentPageNumber()
                        && ((PageFragment) f).isPageReady()) {
                    Thread.sleep(100); TestHost.idle();
                    return (PageFragment) f;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no page loaded");
    }

    static void dump(BookActivity a) throws Exception {
        PageFragment f = current(a);
        System.out.println("A2: activity=" + a.getClass().getName() + " pager item=" + a.viewPager.getCurrentItem()
                + " pageNumber=" + a.getCurrentPageNumber() + " fragments=" + a.getSupportFragmentManager().getFragments().size());
        System.out.println("A2: page " + f.getPage().getNumber() + " '" + f.getPage().getName() + "' db=" + f.getPage().getBook().getDatabasePath()
                + " bookdb=" + a.getBook().getDatabasePath() + " scale=" + a.getBook().getScale() + " pages=" + a.getBook().getPages().size());
        for (PlaybackSettings ps : f.getPage().getElements()) {
            System.out.println("A2:   el " + ps.getId() + " " + ps.getType() + " " + ps.getName() + " text=" + ps.getText()
                    + " assets=" + ps.getAssets().size() + " view=" + (ps.getView() == null ? null : ps.getView().getClass().getSimpleName()
                    + " vis=" + ps.getView().getVisibility() + " parent=" + (ps.getView().getParent() != null)));
        }
        for (PageView pv : f.getPageViews()) System.out.println("A2:   pageView text='" + pv.getText() + "' shown=" + pv.isShown());
        View root = f.getView();
        System.out.println("A2:   root=" + root + " w=" + root.getWidth() + " h=" + root.getHeight());
    }

    @Test
    public void start() throws Exception {
        Activity main = TestHost.start();
        BookActivity a = (BookActivity) main;
        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.db");
        byte[] asset = read(RuntimeEnvironment.getApplication().getAssets().open("book.db"));
        byte[] file = read(new FileInputStream(copy));
        System.out.println("A2: copy " + copy + " exists=" + copy.exists() + " len=" + file.length + " assetLen=" + asset.length
                + " same=" + Arrays.equals(asset, file));
        dump(a);

        // provider
        String path = a.getBook().getDatabasePath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT id, name, length(content), content FROM assets WHERE type LIKE 'audio/%' ORDER BY id", null);
        while (c.moveToNext()) {
            Uri uri = Uri.parse("content://" + a.getPackageName() + path + "?id=" + c.getInt(0));
            byte[] got = read(a.getContentResolver().openInputStream(uri));
            System.out.println("A2: provider " + uri + " " + c.getString(1) + " dbLen=" + c.getInt(2) + " gotLen=" + got.length
                    + " same=" + Arrays.equals(got, c.getBlob(3)));
        }
        c.close(); db.close();
        for (String q : new String[]{"?id=9999", "?id=abc", "", "?id=1"}) {
            try {
                Uri uri = Uri.parse("content://" + a.getPackageName() + path + q);
                byte[] got = read(a.getContentResolver().openInputStream(uri));
                System.out.println("A2: provider " + q + " gave " + got.length);
            } catch (Exception e) {
                System.out.println("A2: provider " + q + " threw " + e);
            }
        }
        try {
            Uri uri = Uri.parse("content://" + a.getPackageName() + "/nope/book.db?id=50");
            read(a.getContentResolver().openInputStream(uri));
        } catch (Exception e) {
            System.out.println("A2: provider bad path threw " + e);
        }
        File[] cache = a.getCacheDir().listFiles();
        System.out.println("A2: cache files " + (cache == null ? 0 : cache.length));
    }

    @Test
    public void spanish() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Main.CurrentLanguage", "Español").commit();
        BookActivity a = (BookActivity) TestHost.start();
        dump(a);
        a.goToPage(2);
        dump(a);
    }

    @Test
    public void english() throws Exception {
        BookActivity a = (BookActivity) TestHost.start();
        a.goToPage(2);
        dump(a);
        a.goToPage(4);
        dump(a);
    }
}
