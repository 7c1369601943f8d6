package com.welbebex.android.qbook.views;

import android.content.DialogInterface;

/**
 * Closes the dialog and does nothing else. The constructor argument is not kept.
 */
class DismissDialogListener implements DialogInterface.OnClickListener
{
    DismissDialogListener(RecordingPopupListener p_popupListener)
	{
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
