/*
 * Handles the asynchronous reply to a statement delivery change request and hands every outcome to
 * a Runnable posted on the activity's UI thread: a network failure, a non-2xx status, unparsable
 * JSON, or the parsed "response" string, which goes to ResultDialogRunnable along with the stored
 * billing value and preferences.
 */
package com.taldanex.noqu.activity;

import android.app.Activity;
import android.content.SharedPreferences;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// callback for the HTTP request
class ChangeStatementDeliveryCallback implements Callback {
    final ChangeStatementDeliveryActivity activity;
    final String billingValue;
    final SharedPreferences preferences;

    ChangeStatementDeliveryCallback(ChangeStatementDeliveryActivity activity, String billingValue, SharedPreferences preferences) {
        this.activity = activity;
        this.billingValue = billingValue;
        this.preferences = preferences;
    }

    @Override
    public void onFailure(Request call, IOException e) {
        activity.runOnUiThread(new FailureDialogRunnable(this));
    }

    @Override
    public void onResponse(Response response) throws IOException {
        // The progress dialog is closed before the status check, so each server reply, successful
        // or not, ends the spinner.
        activity.progressDialog.dismiss();
        if (!response.isSuccessful()) {
            // The unread body is closed to release the connection.
            response.body().close();
            activity.runOnUiThread(new ErrorDialogRunnable(this));
            return;
        }

        try {
            JSONObject json = new JSONObject(response.body().string());
            String status = json.getString("response");
            activity.runOnUiThread(new ResultDialogRunnable(this, status));
        } catch (JSONException e) {
            activity.runOnUiThread(new ParseErrorDialogRunnable(this));
        }
    }
}
