/*
 * Shows a dialog with no title bar and resume, restart and finish buttons for a paused recording.
 * Each tap is passed to the owning RecordActivity and then the dialog closes. The button fields
 * are filled and wired in onCreate, so they stay null until the dialog is first shown.
 */
package com.welbebex.android.qbook.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.RecordActivity;

public class RecordingPausedDialog extends Dialog implements View.OnClickListener{


    public Button resumeButton ;
    public Button restartButton ;
    public Button finishButton ;

    public RecordActivity activity ;

    public RecordingPausedDialog(RecordActivity activity) {
        super(activity , R.style.ThemeDialogCustom);
        this.activity = activity ;

    }



    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnResume )
        {
            // Resume is handed to the activity's pauseRecording, restart to startRecording, and
            // finish passes null to onRecordingFinished.
            activity.pauseRecording();

        }
        if(view.getId() == R.id.btnRestart )
        {
            activity.startRecording();
        }

        if(view.getId() == R.id.btnFinish )
        {
            activity.onRecordingFinished(null);

        }

        // The dialog closes after every click, including one whose id matches no button.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.recording_paused);

        resumeButton = findViewById(R.id.btnResume);

        restartButton = findViewById(R.id.btnRestart);

        finishButton = findViewById(R.id.btnFinish);

        resumeButton.setOnClickListener(this);
        restartButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

    }

}
