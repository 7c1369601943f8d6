package com.welbebex.android.qbook.views;

import android.content.DialogInterface;

/**
 * Closes the dialog and does nothing else.
 */
class DismissDialogListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
