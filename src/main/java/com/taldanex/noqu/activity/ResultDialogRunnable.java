/*
 * Runs on the UI thread with the "response" status parsed by ChangeStatementDeliveryCallback and
 * picks one of four outcomes, compared case-insensitively: SUCCESS, UNAVAILABLE, EXPIRED, or
 * anything else. Three of them build a non-cancelable dialog whose button gets its own listener,
 * and the shared builder.show() at the end displays it; EXPIRED instead logs the user out.
 */
package com.taldanex.noqu.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.taldanex.noqu.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

class ResultDialogRunnable implements Runnable {
    final ChangeStatementDeliveryCallback callback;
    final String status;

    ResultDialogRunnable(ChangeStatementDeliveryCallback callback, String status) {
        this.callback = callback;
        this.status = status;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder;
        if (status.equalsIgnoreCase("SUCCESS")) {
            // The activity's displayed billing value is updated only on SUCCESS, from the value
            // the callback was created with.
            callback.activity.currentBillingView.setText(callback.billingValue);
            builder = new AlertDialog.Builder(callback.activity)
                    .setMessage("Thank you - your changes have been saved.")
                    .setTitle("Nice...")
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton("Okay", new SuccessCancelListener(this));
        } else if (status.equalsIgnoreCase("UNAVAILABLE")) {
            builder = new AlertDialog.Builder(callback.activity)
                    .setMessage("This app this currenly unavailable. Please try again later.")
                    .setTitle("Hmmm...")
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton("Okay", new UnavailableCancelListener(this));
        } else if (status.equalsIgnoreCase("EXPIRED")) {
            Toast.makeText(callback.activity, "Please login again", Toast.LENGTH_LONG).show();
            // Alert unsubscription runs only when the ALERTS flag was stored as true; an
            // IOException from deleting the instance id is ignored so the logout still goes on.
            if (callback.preferences.getBoolean("ALERTS", false)) {
                try {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException ignored) {
                }
            }
            // Every stored preference is wiped, not just the session, before LoginActivity is
            // opened and this activity finished.
            SharedPreferences.Editor editor = callback.preferences.edit();
            editor.clear();
            editor.apply();
            callback.activity.progressDialog.dismiss();
            Intent intent = new Intent(callback.activity, LoginActivity.class);
            callback.activity.startActivity(intent);
            callback.activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            callback.activity.finish();
            // The return skips builder.show(), since no builder is set in this branch.
            return;
        } else {
            builder = new AlertDialog.Builder(callback.activity)
                    .setMessage("Something went wrong. Please try again later.")
                    .setTitle("Oooopss...")
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton("Okay", new GenericErrorCancelListener(this));
        }
        builder.show();
    }
}
