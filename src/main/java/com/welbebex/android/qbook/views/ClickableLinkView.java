/*
 * A tappable view that opens the first link of its PlaybackSettings with an ACTION_VIEW intent,
 * adding an http scheme to commands that lack one.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.model.LinkItem;
import com.welbebex.android.qbook.model.PlaybackSettings;

public class ClickableLinkView extends View implements View.OnClickListener {

	public PlaybackSettings element = null;
	
	public ClickableLinkView(Context context, PlaybackSettings item) {
		super(context);
		element = item;		
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		LinkItem link = element.getLinks().get(0);
		
		if( link != null && link.getCommand() != null) {
			String cmd = link.getCommand();
			Log.i("ClickableLinkView", "command is : " + cmd);
			
			Intent blockIntent = new Intent(Intent.ACTION_VIEW);

			if (!cmd.contains("://") && !cmd.toLowerCase().startsWith("http")) {
				cmd = "http://" + cmd;
			}

			// Any exception from parsing or starting the activity is caught, so a tap that no app
			// can handle does nothing.
			try {
				blockIntent.setData(Uri.parse(cmd));
				((Activity) getContext()).startActivity(blockIntent);
			} catch (Exception e) {
			}
		}
	}

}
