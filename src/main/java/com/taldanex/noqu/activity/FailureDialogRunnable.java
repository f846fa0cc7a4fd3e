/*
 * Runs on the activity reached through callback.activity: it dismisses the progress dialog, then
 * shows a non-cancelable failure alert. That alert's Okay, through FailureCancelListener, only
 * cancels the alert, so the screen stays open for another try.
 */
package com.taldanex.noqu.activity;

import android.app.AlertDialog;

import com.taldanex.noqu.R;

class FailureDialogRunnable implements Runnable {

    final ChangeStatementDeliveryCallback callback;

    FailureDialogRunnable(ChangeStatementDeliveryCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        callback.activity.progressDialog.dismiss();
        new AlertDialog.Builder(callback.activity)
                .setMessage("Something went wrong. Please try again later.")
                .setTitle("Oooopss...")
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false).setPositiveButton("Okay",
                new FailureCancelListener(FailureDialogRunnable.this))
                .show();
    }
}
