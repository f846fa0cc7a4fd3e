/*
 * Dialog button listener that holds a ResultDialogRunnable; a click only cancels the dialog it
 * belongs to and leaves the activity open.
 */
package com.taldanex.noqu.activity;

import android.content.DialogInterface;

class SuccessCancelListener implements DialogInterface.OnClickListener {

    final ResultDialogRunnable runnable;

    SuccessCancelListener(ResultDialogRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
