/*
 * Confirms whether to delete recordings. Reset removes the files named
 * recording_<language>_<n>.mp4, for n from 1 to 100, in the app's external "recording" folder for
 * the current language; cancel only closes the dialog.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.EventBusHolder;

import java.io.File;

public class RecordingResetDialog extends Dialog implements View.OnClickListener{


    public Button resetButton ;
    public Button cancelButton ;

    public RecordingResetDialog(Activity activity) {
        super(activity , R.style.ThemeDialogCustom);

    }



    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnReset )
        {
            String dir_path = getContext().getExternalFilesDir(null).getAbsolutePath()+"/recording/" ;
           // The language comes from the "Main.CurrentLanguage" preference, and falls back to the
           // event bus holder's default language when that is unset.
           String language = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getString("Main.CurrentLanguage", EventBusHolder.getInstance().getDefaultLanguage());
            File dir = new File(dir_path);
            if(dir.exists()) {
                // Only the numbers 1 through 100 are tried, so files with higher numbers, or for
                // other languages, are kept.
                for(int i = 1 ; i <= 100 ; i++)
                {
                    File recordingFile = new File(dir, "recording_"+language+"_" +i +".mp4");
                    // The result of delete is not checked, so a file that cannot be removed is
                    // skipped silently.
                    if(recordingFile.exists())
                        recordingFile.delete();

                }
            }

        }

        // Both buttons close the dialog; only reset deletes files first.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The feature request above must come before this call.
        setContentView(R.layout.recording_reset);


        resetButton = findViewById(R.id.btnReset);

        cancelButton = findViewById(R.id.btnCancel);

        resetButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);



    }

}
