/*
 * Signs a user in with e-mail and password, stores the returned session and account list, then
 * opens the loading screen; a user already marked as logged in goes straight to the home screen
 * instead. The Sign in button checks both fields, shows a progress dialog and calls signIn, which
 * POSTs the password and reads a JSON array whose first element carries STATUS. On SUCCESS the
 * second element goes to saveSession on the UI thread, which writes the preferences and refills
 * the EFLACCESSIBLEACCOUNTS table before LoadingActivity starts. Every other outcome goes through
 * showMessage, which dismisses the progress dialog and shows an alert.
 */
package com.taldanex.noqu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.android.material.textfield.TextInputEditText;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AccountDatabase;
import app.core.ActivityThemeHelper;

public class LoginActivity extends AppCompatActivity {

    TextInputEditText emailField;
    TextInputEditText passwordField;

    /**
     * Created when a sign-in starts; showMessage dismisses it, so showMessage must only be reached
     * after the Sign in button has created it.
     */
    ProgressDialog progressDialog;

    /**
     * When no view has focus, getCurrentFocus() is null and the exception is swallowed, so nothing
     * happens.
     */
    private void hideKeyboard() {

        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception e) {
        }
    }

    /**
     * Called from OkHttp background threads as well as from the UI thread, so the dialog work is
     * always posted with runOnUiThread; the progress dialog is dismissed before the alert appears.
     */
    private void showMessage(final String title, final String message) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                progressDialog.dismiss();
                new AlertDialog.Builder(LoginActivity.this)
                        .setMessage(message)
                        .setTitle(title)
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(false)
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }

                        })
                        .show();
            }

        });
    }

    /**
     * The data object needs token, userId, customerName and a non-empty accounts array; an absent
     * key or an empty array throws JSONException before apply, leaving the preferences unchanged.
     * An error inside the table loop happens after the preferences are already saved.
     */
    private void saveSession(String email, String deviceid, JSONObject data) throws JSONException {

        JSONArray accounts = data.getJSONArray("accounts");

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("LOGIN", true);
        editor.putString("token", data.getString("token"));
        editor.putString("EMAILADDRESS", email);
        editor.putString("DEVICEID", deviceid);
        editor.putString("USERID", data.getString("userId"));
        editor.putString("CUSTOMERNAME", data.getString("customerName"));
        // The first account in the reply becomes the active one; with three accounts, for example,
        // the first is active and MULTIPLEACCOUNT is true, while with one it is false.
        editor.putString("ACTIVEACCESSIBLEACCOUNTS", accounts.getJSONObject(0).getString("accountIdentifier"));
        editor.putBoolean("MULTIPLEACCOUNT", accounts.length() > 1);
        editor.apply();

        AccountDatabase database = new AccountDatabase(this);
        database.initTables();

        // The accounts table is emptied before refilling, so it holds only the accounts from this
        // reply.
        database.open();
        database.deleteAll("EFLACCESSIBLEACCOUNTS");
        database.close();

        for (int i = 0; i < accounts.length(); i++) {

            database.open();
            // Each row's ID is one more than the largest ID present at that moment, so the rows
            // get rising IDs in the order of the array.
            int id = database.maxId("EFLACCESSIBLEACCOUNTS") + 1;
            database.close();

            ContentValues values = new ContentValues();
            values.put("ID", id);
            values.put("ACCOUNTIDENTIFIER", accounts.getJSONObject(i).getString("accountIdentifier"));

            database.open();
            database.insert("EFLACCESSIBLEACCOUNTS", values);
            database.close();
        }
    }

    private void signIn() {

        final String email = emailField.getText().toString().trim();
        // A new device id is made on each sign-in and stored as DEVICEID, so later requests such
        // as the alias change send the id of the current session.
        final String deviceid = ActivityThemeHelper.newUuid();

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        HttpUrl.Builder url = HttpUrl.parse("https://apps.provider.example:18082/v10/login.php").newBuilder();

        url.addQueryParameter("email", email);
        url.addQueryParameter("deviceid", deviceid);

        // The e-mail and device id travel in the query string, while the password is sent as a
        // form field in the POST body.
        Request request = new Request.Builder()
                .header("token", "YOUR_API_TOKEN")
                .url(url.build().toString())
                .post(new FormEncodingBuilder().add("password", passwordField.getText().toString()).build())
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException throwable) {

                showMessage("Oooopss...", "Something went wrong. Please try again later.");
            }

            @Override
            public void onResponse(Response response) throws IOException {

                // On a non-2xx reply the unread body is closed to release the connection before
                // the error alert is shown.
                if (!response.isSuccessful()) {

                    response.body().close();
                    showMessage("Oooopss...", "Something went wrong. Please try again later.");
                    return;
                }

                try {

                    // The reply must be a JSON array: element 0 holds STATUS and, on SUCCESS,
                    // element 1 holds the session data; any other shape throws JSONException and
                    // ends in the generic error alert.
                    final JSONArray result = new JSONArray(response.body().string());
                    String status = result.getJSONObject(0).getString("STATUS");

                    if (status.equalsIgnoreCase("SUCCESS")) {

                        // Saving and navigating share one UI-thread Runnable, so LoadingActivity
                        // starts only after saveSession has returned; if it throws, an error alert
                        // is shown and the user stays on this screen.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                try {

                                    saveSession(email, deviceid, result.getJSONObject(1));

                                    progressDialog.dismiss();
                                    startActivity(new Intent(LoginActivity.this, LoadingActivity.class));
                                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                                    finish();
                                }
                                catch (Exception e) {

                                    showMessage("Oooopss...", "Something went wrong. Please try again later.");
                                }
                            }

                        });
                    }
                    else if (status.equalsIgnoreCase("ERROR")) {

                        // ERROR is the server's answer for a wrong e-mail or password.
                        showMessage("Hmmm...", "Your e-mail address or password is incorrect - please try again.");
                    }
                    else if (status.equalsIgnoreCase("UNAVAILABLE")) {

                        showMessage("Hmmm...", "This app this currenly unavailable. Please try again later.");
                    }
                    else {

                        showMessage("Oooopss...", "Something went wrong. Please try again later.");
                    }
                }
                catch (JSONException | IOException e) {

                    showMessage("Oooopss...", "Something went wrong. Please try again later.");
                }
            }

        });
    }

    void setupListeners() {

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The e-mail is trimmed but the password is not, so a password made of spaces
                // passes this check and is sent unchanged.
                if (emailField.getText().toString().trim().equalsIgnoreCase("")
                        || passwordField.getText().toString().equalsIgnoreCase("")) {

                    Toast.makeText(LoginActivity.this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
                }
                else {

                    hideKeyboard();

                    progressDialog = new ProgressDialog(LoginActivity.this);
                    progressDialog.setMessage("Processing ...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    signIn();
                }
            }

        });

        findViewById(R.id.btnJoinUs).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(new Intent(LoginActivity.this, JoinUsActivity.class));
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }

        });

        findViewById(R.id.btnForgotPassword).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(new Intent(LoginActivity.this, PasswordResetActivity.class));
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }

        });

        // Touching the background hides the keyboard; returning true consumes the touch.
        findViewById(R.id.parentview).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                hideKeyboard();
                return true;
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // LOGIN is set by saveSession and removed when the preferences are cleared on an expired
        // session. The return happens before setContentView, so no views or listeners are set up
        // on this path.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("LOGIN", false)) {

            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.signin));
        ActivityThemeHelper.applyStatusBarColor(this);

        emailField = findViewById(R.id.emailaddress);
        passwordField = findViewById(R.id.password);

        setupListeners();
    }

}
