/*
 * Okay-button listener for FailureDialogRunnable's alert: a click cancels that dialog and nothing
 * else, so the activity stays open.
 */
package com.taldanex.noqu.activity;

import android.content.DialogInterface;

class FailureCancelListener implements DialogInterface.OnClickListener {

    final FailureDialogRunnable runnable;

    FailureCancelListener(FailureDialogRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }
}
