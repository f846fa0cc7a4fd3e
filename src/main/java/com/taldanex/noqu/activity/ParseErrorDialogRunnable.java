/*
 * Shows the generic "Something went wrong" alert over the activity held by a
 * ChangeStatementDeliveryCallback; as a Runnable it can be posted to the UI thread, and its Okay
 * button gets a ParseErrorCancelListener holding this runnable.
 */
package com.taldanex.noqu.activity;

import android.app.AlertDialog;

import com.taldanex.noqu.R;

class ParseErrorDialogRunnable implements Runnable {
    final ChangeStatementDeliveryCallback callback;

    ParseErrorDialogRunnable(ChangeStatementDeliveryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(callback.activity)
                .setMessage("Something went wrong. Please try again later.")
                .setTitle("Oooopss...")
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton("Okay", new ParseErrorCancelListener(this))
                .show();
    }
}
