/*
 * Handles the confirming button of the delete-recording dialog. It deletes the recording file,
 * then has the owning page fragment, reached through the popup listener, update the delete and
 * share buttons for that playback element's id.
 */
package com.welbebex.android.qbook.views;

import android.content.DialogInterface;
import android.widget.Button;

import com.welbebex.android.qbook.model.PlaybackSettings;

import java.io.File;

class DeleteRecordingListener implements DialogInterface.OnClickListener
{
	final RecordingPopupListener popupListener;
	final File recordingFile;
	final PlaybackSettings playbackSettings;
	final Button deleteButton, shareButton;

	DeleteRecordingListener(RecordingPopupListener p_popupListener, File p_recordingFile,
			PlaybackSettings p_playbackSettings, Button p_deleteButton, Button p_shareButton)
	{
		popupListener = p_popupListener;
		recordingFile = p_recordingFile;
		playbackSettings = p_playbackSettings;
		deleteButton = p_deleteButton;
		shareButton = p_shareButton;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The result of delete is not checked, so the button update below runs whether or not the
        // file was removed.
        recordingFile.delete();
		popupListener.owner.updateRecordingButtons(playbackSettings.getId(), deleteButton, shareButton);
    }
}
