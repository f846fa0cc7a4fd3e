/*
 * Dialog button listener that holds a ResultDialogRunnable; a click only cancels its own dialog
 * and leaves the activity open.
 */
package com.taldanex.noqu.activity;

import android.content.DialogInterface;

class GenericErrorCancelListener implements DialogInterface.OnClickListener {

    final ResultDialogRunnable runnable;

    GenericErrorCancelListener(ResultDialogRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
