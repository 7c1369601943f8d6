/*
 * On a click, opens a bottom popup for one playback element's audio recording. The file path comes
 * from the owning fragment's file name for the element's id, under the recording folder in the
 * app's external files directory. An ExoPlayer bound to the popup's player view plays the file,
 * and the share, delete, cancel and record buttons are wired up. The player lives as long as the
 * popup, because dismissal releases it. Delete goes through a confirmation dialog whose
 * DeleteRecordingListener reaches back to this object's owner. After wiring, the owner updates the
 * delete and share buttons for the element.
 */
package com.welbebex.android.qbook.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.welbebex.android.qbook.EventBusHolder;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.BookActivity;
import com.welbebex.android.qbook.activities.RecordActivity;
import com.welbebex.android.qbook.model.PlaybackSettings;

import java.io.File;

class RecordingPopupListener implements View.OnClickListener
{
	/**
	 * DeleteRecordingListener also reaches this fragment through popupListener.owner.
	 */
	final PageFragment owner;
	final PlaybackSettings playbackSettings;
	
	RecordingPopupListener(PageFragment p_owner, PlaybackSettings p_playbackSettings)
	{
		owner = p_owner;
		playbackSettings = p_playbackSettings;
	}
	
	@Override
	public void onClick(View v)
	{
		// The trailing slash lets the file name be appended directly when the media URI is built
		// below.
		String recordingPath = owner.getContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
		File recordingDir = new File(recordingPath);
	    final File recordingFile = new File(recordingDir, owner.recordingFileName(playbackSettings.getId()));
		
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(owner.getContext(), 
				Util.getUserAgent(owner.getContext(), "QbookApp"), null);
		 DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory(); 
		 
		 // Parsed from the same plain path as recordingFile, with no file scheme added.
		 ExtractorMediaSource mediaSource = new ExtractorMediaSource(
			Uri.parse(recordingPath + owner.recordingFileName(playbackSettings.getId())),
			dataSourceFactory, extractorsFactory, null, null);

		LayoutInflater inflater=(LayoutInflater)owner.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout=inflater.inflate(R.layout.popup_record_share, null);

		
		PlayerView audioPlayerView = (PlayerView) layout.findViewById(R.id.mediaPlayer);
		// A timeout of 0 keeps the playback controls shown, and touches do not hide them.
		audioPlayerView.setControllerShowTimeoutMs(0);
		audioPlayerView.setControllerHideOnTouch(false);
		// A new player is created every time the popup opens, and released when it closes.
		SimpleExoPlayer audioPlayer = ExoPlayerFactory.newSimpleInstance(
				owner.getActivity());
		audioPlayerView.setPlayer(audioPlayer);
		 
		// Prepared only when the file exists, so a missing recording leaves the player idle.
		if (recordingFile.exists()) {audioPlayer.prepare(mediaSource);}
				
		// The last argument makes the popup focusable.
		final PopupWindow pw=new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
		// Every dismissal, whether from Cancel, Record or outside the popup, releases the player
		// created above.
		pw.setOnDismissListener(audioPlayer::release);
		
		pw.setAnimationStyle(R.style.popup_window_animation);
		pw.showAtLocation(owner.recordAudioView, Gravity.BOTTOM, 0, 0);

		// Consume touches on the popup
		layout.setOnTouchListener(new View.OnTouchListener(){
		  public boolean onTouch(View v, MotionEvent event)
		  {
			    return true; 
		  }
		}); 
		
		// Instructions
		TextView recordLabel = (TextView) layout.findViewById(R.id.txtTitle);
		recordLabel.setText(owner.recordTarget);		

	    // The authority must match the app's FileProvider declaration. The same URI is reused by
	    // the share button.
	    final Uri uri = FileProvider.getUriForFile(this.owner.appContext,
                "com.welbebex.android.qbook.TKW0001.provider",
				recordingFile);
		
		// Share button
		final Button shareButton = (Button) layout.findViewById(R.id.btnShare);
		shareButton.setOnClickListener(  clickedView -> {
		    //call share intent
		    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		    sharingIntent.putExtra(Intent.EXTRA_TEXT, "");
		    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, recordingFile.getName());
		    sharingIntent.setType("audio/*");
		    // The chooser lets the user pick a target app for the audio stream.
		    owner.startActivity(Intent.createChooser(sharingIntent, "Share Via"));
		});		    

		// Delete button
		final Button deleteButton = (Button) layout.findViewById(R.id.btnDelete);
		deleteButton.setOnClickListener(  clickedView -> {
		        AlertDialog.Builder builder = new AlertDialog.Builder(owner.getActivity());
		        builder.setTitle("Delete");
		        builder.setMessage("Do you really want to delete the previous recording '" + recordingFile.getName() + "'?");
		        // Passing this gives the delete handler a path back to owner through the popup
		        // listener.
		        builder.setPositiveButton(android.R.string.yes, new DeleteRecordingListener(this, recordingFile, playbackSettings, deleteButton, shareButton));
		        builder.setNegativeButton(android.R.string.no, new DismissDialogListener());
		        builder.show();
		});		

		// Cancel button
		Button cancelButton = (Button) layout.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(  clickedView -> {
		        pw.dismiss(); 
		});

		// Record button
		Button recordButton = (Button) layout.findViewById(R.id.btnRecord);
		recordButton.setOnClickListener(  clickedView -> {
			// prepareRecording runs before the popup closes and RecordActivity starts. The owner's
			// activity must be a BookActivity, or the cast throws ClassCastException.
			EventBusHolder.prepareRecording((BookActivity) owner.getActivity());
			pw.dismiss(); 
			Intent intent = new Intent(owner.getActivity(), RecordActivity.class);
			// Capture Recording - True
			intent.putExtra("QBookNotification.param.IsCaptureRecord", true);
			// Set the element audio to be recorded
			intent.putExtra("QBookNotification.param.CaptureElement", playbackSettings.getId());
			RecordActivity.start(owner.getActivity(), intent);
		});

		// Update the button states for the current recording
		owner.updateRecordingButtons(playbackSettings.getId(), deleteButton, shareButton);		
		
	}
}
