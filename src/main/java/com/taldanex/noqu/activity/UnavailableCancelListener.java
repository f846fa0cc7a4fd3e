/*
 * Dialog button listener that holds a ResultDialogRunnable; a click only cancels the dialog it is
 * attached to and finishes nothing.
 */
package com.taldanex.noqu.activity;

import android.content.DialogInterface;

class UnavailableCancelListener implements DialogInterface.OnClickListener {

    final ResultDialogRunnable runnable;

    UnavailableCancelListener(ResultDialogRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
