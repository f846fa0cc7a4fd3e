package com.taldanex.noqu.activity;

import android.app.Activity;
import android.content.SharedPreferences;

import h4.e_2;
import h4.v_2;
import h4.x_2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// callback for the HTTP request
class ChangeStatementDeliveryCallback implements e_2 {
    final ChangeStatementDeliveryActivity activity;
    final String billingValue;
    final SharedPreferences preferences;

    ChangeStatementDeliveryCallback(ChangeStatementDeliveryActivity activity, String billingValue, SharedPreferences preferences) {
        this.activity = activity;
        this.billingValue = billingValue;
        this.preferences = preferences;
    }

    @Override
    public void a(v_2 call, IOException e) {
        activity.runOnUiThread(new FailureDialogRunnable(this));
    }

    @Override
    public void b(x_2 response) throws IOException {
        activity.progressDialog.dismiss();
        if (!response.s()) {
            activity.runOnUiThread(new ErrorDialogRunnable(this));
            return;
        }

        try {
            JSONObject json = new JSONObject(response.k().R());
            String status = json.getString("response");
            activity.runOnUiThread(new ResultDialogRunnable(this, status));
        } catch (JSONException e) {
            activity.runOnUiThread(new ErrorDialogRunnable2(this));
        }
    }
}
