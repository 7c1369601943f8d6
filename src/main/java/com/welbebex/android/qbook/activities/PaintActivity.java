/*
 * Runs a painting mode in which a drawing view shows a book page's sketch with a paint overlay on
 * top. Each page's painting is kept as painting_<index>.png in the folder of the book file. Most
 * setup waits for the first global layout, because the scale and view size depend on the page
 * container's measured size. That step builds the DrawerController, loads pages from assets or
 * from the book path, and adds the drawing view. Switching page saves the current painting,
 * changes the index, shows the new sketch and its painting, and updates the thumbnail selection.
 * Brush size, colour and the last page are stored in default SharedPreferences.
 */
package com.welbebex.android.qbook.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.welbebex.android.qbook.BookCallback;
import com.welbebex.android.qbook.EventBusHolder;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.model.BookPage;
import com.welbebex.android.qbook.model.PageSize;
import com.welbebex.android.qbook.views.PaintSurface;
import com.welbebex.android.qbook.views.DrawingView;
import com.welbebex.android.qbook.views.PageThumbAdapter;
import com.welbebex.android.qbook.views.ThumbnailAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class PaintActivity extends DrawerHostActivity implements BookCallback,
AdapterView.OnItemClickListener {
	
	/**
	 * Index into pages; it also forms the painting file name and is stored as SKETCH_POS.
	 */
	private int currentPage = 0;
	/**
	 * Null until the first layout callback fills it.
	 */
	public List<BookPage> pages = null;
	/**
	 * Created in the first layout callback; until then it is null.
	 */
	public PaintSurface paintView = null;
	private int brushSize = 25;
	private int brushColor = Color.MAGENTA;
	String bookPath = null;
	/**
	 * Starts from the intent, then is replaced on first layout by the container's height
	 * (landscape) or width (portrait) divided by 768.
	 */
	double scaleFactor = 1.0;
    private PageSize bookSource = null;
    public DrawerController drawerController;
    RelativeLayout pageContainer;
    ViewGroup rootView;
    private ActionBarDrawerToggle drawerToggle;

	/**
	 * Clears the view first, so strokes from the previous page never remain. If this page's PNG
	 * exists, it is decoded as the overlay. Any exception is only logged, which leaves the view
	 * cleared.
	 */
	private void loadPainting()
    {
        try {
            paintView.clear();
            File bookFile = new File(this.bookPath);
            File targetFile = new File(bookFile.getParentFile(), "painting_" + this.currentPage + ".png");
            if (targetFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath());
                this.paintView.setOverlayBitmap(bitmap);
            } else {
                this.paintView.clear();
            }
        } catch (Exception e) {
            Log.e("PaintActivity", "Error: " + e.getMessage());
        }
    }

    /**
     * Requires pages to be loaded and currentPage to be within its range.
     */
    private void showSketchPage() {
        BookPage page = pages.get(currentPage);
        paintView.setSketchImage(page);
    }

    @Override
    public void onPanelAction(String action) {
        // The painting is saved before finishing; any other action is ignored.
        if ("FINISH_PAINT_MODE".equals(action)) {
            savePainting();
            finish();
        }
    }

    @Override
    public Cursor queryPages(SQLiteDatabase db) {
        // The language comes from preferences, falling back to EventBusHolder's default language,
        // and is used as the filter name.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String currentLanguage = prefs.getString("Main.CurrentLanguage",
                com.welbebex.android.qbook.EventBusHolder.getInstance().getDefaultLanguage());
        // Returns one row per page with the scale-1 thumbnail asset whose filter matches the
        // language, ordered by page number. The page number is aliased as _id, the column name
        // Android cursor adapters expect.
        return db.rawQuery("SELECT  p.page_number as _id, a.width, a.height, a.content " +
                " FROM pages p, page_thumbs pt, page_thumbs_filters ptf, filters f,assets a" +
                " WHERE f.name = ? " +
                " AND pt.id = ptf.page_thumb_id" +
                " AND f.id=ptf.filter_id AND pt.asset_id = a.id" +
                " AND p.id = pt.page_id and a.scale=1" +
                " order by p.page_number"
                , new String[] {currentLanguage});
    }

    /**
     * Confirming clears only the view. The PNG on disk is overwritten by the next savePainting,
     * such as on a page change or on destroy.
     */
    public void showRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remove_painting_title);
        builder.setMessage(R.string.remove_painting_message);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                paintView.clear();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    public void resetPanel() {
        drawerController.exitPaintMode();
    }

    /**
     * Overwrites this page's PNG with the current paint bitmap. The finally block closes the
     * stream even when compress throws, and any error is only logged.
     */
    public void savePainting() {
        try {
            Bitmap bmp = paintView.getPaintBitmap();
            File bookFile = new File(this.bookPath);
            File targetFile = new File(bookFile.getParentFile(), "painting_" + this.currentPage + ".png");
            FileOutputStream fos = new FileOutputStream(targetFile);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e("PaintActivity", "Error: " + e.getMessage());
        }
    }

    /**
     * The save must run before currentPage changes; otherwise the old strokes would be written
     * under the new page's file name.
     */
    public void goToPage(int pageIndex) {
        savePainting();
        currentPage = pageIndex;
        showSketchPage();
        loadPainting();
        drawerController.getThumbnailList().setSelection(pageIndex);
        ((PageThumbAdapter) drawerController.getThumbnailList().getAdapter()).setSelectedPage(pageIndex);
        ((PageThumbAdapter) drawerController.getThumbnailList().getAdapter()).notifyDataSetChanged();
    }

    /**
     * Maps the seek bar's 0–100 range onto brush widths between the small and large icon widths.
     * For example, with widths of 20 and 80, bands is 60 and the default size is 20 + 30 = 50.
     * That size shows as progress (50 − 20) × 100 / 60 = 50.
     */
    public void setupBrushSize(SeekBar slider, ImageView brSmall, ImageView brLarge) {
        int min = brSmall.getLayoutParams().width;
        int max = brLarge.getLayoutParams().width;
        int bands = max - min;
        int defBand = (brLarge.getLayoutParams().width - brSmall.getLayoutParams().width) / 2;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.brushSize = prefs.getInt("PaintActivity.BRUSH_SIZE", defBand + min);
        paintView.setBrushWidth(brushSize);
        slider.setProgress((brushSize - min) * 100 / bands);

        // Both the drag and release callbacks compute the width as min + progress × bands / 100
        // and commit it synchronously. For example, progress 75 with min 20 and bands 60 gives 20
        // + 45 = 65.
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                brushSize = (min + seekBar.getProgress() * bands / 100);
                Log.i("KIWA_I", min + "-" + max + "- " + bands + "-" + seekBar.getProgress() + "-" + brushSize);

                paintView.setBrushWidth(brushSize);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("PaintActivity.BRUSH_SIZE", brushSize);
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brushSize = (min + seekBar.getProgress() * bands / 100);

                paintView.setBrushWidth(brushSize);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("PaintActivity.BRUSH_SIZE", brushSize);
                editor.commit();
            }
        });
    }

    /**
     * Flattens the page onto a white ARGB bitmap the size of the sketch, drawing the sketch first
     * and the paint on top. It writes the result as a JPEG at quality 65, named after the app
     * label, next to the book file.
     */
    public void shareSketch() {
        Application app = getApplication();
        CharSequence mailSubject = app.getPackageManager().getApplicationLabel(app.getApplicationInfo());

        File bookFile = new File(this.bookPath);
        File targetFile = new File(bookFile.getParentFile(), mailSubject + ".jpg");
        Bitmap bmStamp = Bitmap.createBitmap(paintView.getSketchBitmap().getWidth(),
                paintView.getSketchBitmap().getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bmStamp);
        tempCanvas.drawColor(Color.WHITE);

        tempCanvas.drawBitmap(paintView.getSketchBitmap(),
                0, 0, null);
        tempCanvas.drawBitmap(paintView.getPaintBitmap(),
                0, 0, null);

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        // The subject is the mail template filled with the app label, and the body links the label
        // to the app's store listing built from the package name.
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.painting_mail_subject), mailSubject));

        String mailContentTemplate = getString(R.string.painting_mail_body);
        String gPlayUrl = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        String shortText = "<a href=\"" + gPlayUrl + "\">" + mailSubject + "</a>";
        String mailContent = String.format(mailContentTemplate, shortText);

        CharSequence mailText = Html.fromHtml("<h1>" + mailContent + "</h1>");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailText);
        try {
            FileOutputStream fos = new FileOutputStream(targetFile);
            try {
                bmStamp.compress(Bitmap.CompressFormat.JPEG, 65, fos);
            } finally {
                fos.close();
            }
            // The file is attached only when writing it succeeded; otherwise the mail is sent
            // without the image.
            Uri uri = Uri.parse("file://" + targetFile.getAbsolutePath());
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        } catch (Exception e) {
            Log.e("PaintActivity", "Error: " + e.getMessage());
        }
        // The bitmap is recycled after compression, since the intent refers to the file and not to
        // the bitmap.
        bmStamp.recycle();
        startActivity(emailIntent);
    }

    public void setBrushColor(int color) {
        // Kept in a field so that onDestroy can save it to preferences.
        brushColor = color;
        paintView.setBrushColor(color);
    }

    public void setPanelEnabled(boolean enabled) {
        drawerController.togglePaint(enabled);
    }

    public void clearPaint() {
        // Delegates to paintView.undo; the full clear is in showRemoveDialog.
        paintView.undo();
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	setContentView(R.layout.activity_paint);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Stored values override the field defaults; a stored page index is checked against the
        // page count later.
        brushSize = prefs.getInt("PaintActivity.BRUSH_SIZE", brushSize);
        brushColor = prefs.getInt("PaintActivity.BRUSH_COLOR", brushColor);
        currentPage = prefs.getInt("PaintActivity.SKETCH_POS", currentPage);

        Intent intent = getIntent();
    	bookPath = intent.getStringExtra("bookPath");
        scaleFactor = intent.getDoubleExtra("scaleFactor", 1.0);
        // The application's book supplies the database path given to DrawerController.
        bookSource = ((EventBusHolder) getApplication()).book;
        boolean loadFromAssets = intent.getBooleanExtra("loadFromAssets", false);

        pageContainer = (RelativeLayout)findViewById(R.id.pageContainer);
        rootView = (ViewGroup) pageContainer.getRootView();

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mainRoot = findViewById(R.id.mainRoot);
        final LinearLayout leftDrawer = (LinearLayout)findViewById(R.id.left_drawer);
        final ImageView hamburgerIcon = (ImageView) findViewById(R.id.Drawer_Hamburger);

        this.drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.drawable.paint_hamburger,
                R.string.toggletest,
                R.string.toggletest) {

            // Shifts the main content along with the drawer by (drawer width − icon width − 10dp)
            // × slideOffset. For example, a 300px drawer, a 48px icon and 10dp = 20px at density 2
            // give 232 × 0.5 = 116px at half open.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                float moveFactor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, PaintActivity.this.getResources().getDisplayMetrics());
                float valToMove = (leftDrawer.getWidth() - hamburgerIcon.getWidth() - moveFactor) * slideOffset;
                mainRoot.setTranslationX(valToMove);
            }
        };

        // Container sizes are zero before layout, so the rest of the setup runs here once.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager)PaintActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                boolean isLandscape = metrics.widthPixels > metrics.heightPixels;

                // The listener removes itself at once, so later layouts do not rebuild the
                // controller or add a second drawing view.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (isLandscape)
                {
                    // For example, a container 1536px high in landscape gives a scale of 1536 /
                    // 768 = 2.0.
                    scaleFactor = PaintActivity.this.pageContainer.getHeight() / 768.0;
                } else {
                    scaleFactor = PaintActivity.this.pageContainer.getWidth() / 768.0;
                }

                drawerController = new DrawerController(PaintActivity.this, bookSource.getDatabasePath());
                drawerController.getThumbnailList().setOnItemClickListener(PaintActivity.this);
                drawerController.getDrawerLayout().setDrawerListener(drawerToggle);

                Log.d("PAINT", "Load Assets: " + loadFromAssets);
                Log.d("PAINT", "book path: " + bookPath);

                // Sketch size defaults to 1024×768 in landscape and 768×1024 in portrait; explicit
                // intent extras are used as given in either orientation.
                if (loadFromAssets) {
                    double width = intent.getDoubleExtra("sketchWidth", 1024.0);
                    double height = intent.getDoubleExtra("sketchHeight", 768.0);

                    // Swap width and height in case of vertical orientation
                    if (!isLandscape) {
                        width = intent.getDoubleExtra("sketchWidth", 768.0);
                        height = intent.getDoubleExtra("sketchHeight", 1024.0);
                    }
                    pages = BookPage.loadSketches(PaintActivity.this, scaleFactor, width, height);
                } else {
                    pages = BookPage.loadPages(bookPath, scaleFactor);
                }

                // A stored page index beyond the loaded page count (another book's) opens the first
                // page.
                if (currentPage >= pages.size()) {
                    currentPage = 0;
                }
                BookPage page = pages.get(currentPage);
                // The height fills the container and the width keeps the page's aspect ratio. For
                // example, a 1536px container and a 1024×768 page give 1536 × 1024 / 768 = 2048px.
                RelativeLayout.LayoutParams paintLayout = new RelativeLayout.LayoutParams(
                        (int)(Math.round(PaintActivity.this.pageContainer.getHeight() * page.getWidth() / page.getHeight())),
                        PaintActivity.this.pageContainer.getHeight()
                );
                paintLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                paintView = new DrawingView(PaintActivity.this,
                        paintLayout.width,
                        paintLayout.height,
                        brushSize,
                        brushColor);

                // The sketch and painting are loaded into the view before it is added to the
                // container.
                showSketchPage();
                loadPainting();
                pageContainer.addView((View) paintView, paintLayout);
            }
        });

        Log.d("KIWA_D", "OnCreate!");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and writes this page's PNG again before the brush size,
        // colour and page index are committed synchronously.
        this.savePainting();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PaintActivity.BRUSH_SIZE", brushSize);
        editor.putInt("PaintActivity.BRUSH_COLOR", brushColor);
        editor.putInt("PaintActivity.SKETCH_POS", currentPage);
        editor.commit();
        if (paintView != null) {
            paintView.recycle();
        }
    }

    /**
     * Follows the same save, switch and load order as goToPage, for a tapped thumbnail.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        savePainting();
        currentPage = position;
        showSketchPage();
        loadPainting();
        drawerController.getThumbnailList().setSelection(position);
        ((ThumbnailAdapter)drawerController.getThumbnailList().getAdapter()).setSelectedPage(position);
        ((ThumbnailAdapter)drawerController.getThumbnailList().getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Low-profile mode, which dims the system bars, is applied again on every resume.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
    
}
