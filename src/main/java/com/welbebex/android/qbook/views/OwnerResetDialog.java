/*
 * Shows a confirmation dialog that, on OK, removes every default shared preference whose key
 * contains Textbox- and then has a book's pages rebuilt. Either button closes the dialog. onCreate
 * must run before any click: it inflates the layout, wires both buttons to this listener and
 * applies the Lato-Thin font from assets to the title and buttons.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;

import java.util.Map;

/*
 * A custom dialog asking to reset the saved text box entries
 */
public class OwnerResetDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Null until onCreate finds them in the layout.
     */
    public Button okButton, cancelButton;
    public Activity activity;

    public OwnerResetDialog(Activity activity) {
        super(activity, R.style.ThemeDialogCustom);
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Every path, including unknown ids, ends in the dismiss call below.
        switch (v.getId()) {
            case R.id.btnOkToReset:                
                try {
                	// A text box saves its text when it loses focus, as it will when the pages are
                	// built again below: the focused one is emptied first, so it saves nothing.
                	if (activity.getCurrentFocus() instanceof EditText) {
                		((EditText) activity.getCurrentFocus()).setText("");
                	}
                	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
    				// getAll supplies the entries to scan. The removals go through the editor, not
    				// into this map, so the loop is not disturbed.
    				Map<String, ?> allEntries = pref.getAll();
    				SharedPreferences.Editor editor = pref.edit();
    				for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
    				    // Matches the text anywhere in the key, not only as a prefix.
    				    if (entry.getKey().contains("Textbox-")) {
    				    	editor.remove(entry.getKey());
    				    }
    				}
    				// commit writes synchronously, so the cleared entries are saved before the
    				// pages are rebuilt.
    				editor.commit();
    				// The pages are built again, so their text boxes show the cleared entries.
    				if (activity instanceof BookActivity) {
    					((BookActivity) activity).viewPager.getAdapter().notifyDataSetChanged();
    				}
                } catch (Throwable t) {
                  // Any error is only logged, and the dialog is still dismissed.
                  Log.d("Error", "Error deleting text from file" +  t.getMessage());
                }
                break;
            case R.id.btnCancelReset:
                break;
            default:
                break;
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.owner_reset);
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        
        okButton = (Button) findViewById(R.id.btnOkToReset);
         cancelButton = (Button) findViewById(R.id.btnCancelReset);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        // SET FONTS
        Typeface type = Typeface.createFromAsset(activity.getAssets(),"Lato-Thin.ttf");   
        txtTitle.setTypeface(type);      
        okButton.setTypeface(type);
        cancelButton.setTypeface(type);
    }
}
