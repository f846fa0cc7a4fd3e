/*
 * Shows a non-cancelable failure alert on the activity held by callback.activity. It does nothing
 * with progressDialog. Okay, through ErrorCancelListener, only cancels the alert and does not
 * finish the screen.
 */
package com.taldanex.noqu.activity;

import android.app.AlertDialog;

import com.taldanex.noqu.R;

class ErrorDialogRunnable implements Runnable {

    final ChangeStatementDeliveryCallback callback;

    ErrorDialogRunnable(ChangeStatementDeliveryCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        new AlertDialog.Builder(callback.activity)
                .setMessage("Something went wrong. Please try again later.")
                .setTitle("Oooopss...")
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false).setPositiveButton("Okay",
                new ErrorCancelListener(ErrorDialogRunnable.this))
                .show();
    }
}
