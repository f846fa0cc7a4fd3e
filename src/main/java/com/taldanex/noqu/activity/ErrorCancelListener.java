/*
 * Okay-button listener for ErrorDialogRunnable's alert: a click cancels that dialog and leaves the
 * activity as it is.
 */
package com.taldanex.noqu.activity;

import android.content.DialogInterface;

class ErrorCancelListener implements DialogInterface.OnClickListener {

    final ErrorDialogRunnable runnable;

    ErrorCancelListener(ErrorDialogRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
