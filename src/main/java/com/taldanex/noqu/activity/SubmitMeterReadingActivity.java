/*
 * Lets a signed-in user look up the meter serial for a property and submit a new meter reading for
 * it. After creation, onPostCreate shows a loading spinner and calls fetchMeterReading, whose JSON
 * reply either fills the serial label or closes the screen. The Send button then checks the input,
 * shows a processing spinner and calls submitReading. Both requests build a query from stored
 * preferences (email, device id, account identifier) and send a token header, and their callbacks
 * use runOnUiThread to dismiss the shared progressDialog and show an outcome dialog. An expired
 * session wipes all preferences and sends the user to LoginActivity.
 */
package com.taldanex.noqu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import app.core.ActivityThemeHelper;
import app.core.ListTouchCallback;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen holding an optional property identifier from its launch intent, a read-only serial
 * label and an input field for the reading; all network results come back through anonymous
 * callbacks that touch these fields.
 */
public class SubmitMeterReadingActivity extends AppCompatActivity {
    /**
     * Shared by both requests and replaced each time a spinner is shown; callbacks dismiss
     * whichever dialog the field holds when they run, so it must be assigned before
     * fetchMeterReading or submitReading is called.
     */
    ProgressDialog progressDialog;
    /**
     * Stays empty unless onCreate finds a non-empty PropertyIdentifier extra; while empty, both
     * requests fall back to the ACTIVEACCESSIBLEACCOUNTS preference.
     */
    private String propertyIdentifier = "";

    /**
     * Filled only by a SUCCESS fetch reply, with "N/A" when the server's value is empty.
     */
    TextView meterSerial;
    /**
     * Assigned in onCreate; read at click time by the Send listener and by submitReading, and
     * cleared after a successful submission.
     */
    TextInputEditText meterReading;

    /**
     * Best-effort: any exception is swallowed, so calling it when no view has focus
     * (getCurrentFocus returns null) simply does nothing.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    /**
     * Requests the meter details for the chosen account and handles every reply on the UI thread;
     * every failure path dismisses the spinner and shows a dialog whose Okay closes the screen,
     * since nothing can be submitted without this data.
     */
    private void fetchMeterReading() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String email = sharedPreferences.getString("EMAILADDRESS", "");
        final String deviceid = sharedPreferences.getString("DEVICEID", "");
        // Example: launched with PropertyIdentifier "P1", the query uses "P1"; launched without
        // it, the stored ACTIVEACCESSIBLEACCOUNTS value is used, or an empty string if none was
        // saved.
        final String accountidentifier = propertyIdentifier.equalsIgnoreCase("") ? sharedPreferences.getString("ACTIVEACCESSIBLEACCOUNTS", "") : propertyIdentifier;
        // Sent as a request header rather than in the query; if the server reports EXPIRED for it,
        // the session is cleared below.
        final String tokenvalue = sharedPreferences.getString("token", "");

        // A new client is built for every call with the same settings as in submitReading, so a
        // change here must be mirrored there.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);

        ArrayList<ConnectionSpec> protocols = new ArrayList<>();

        protocols.add(ConnectionSpec.MODERN_TLS);
        protocols.add(ConnectionSpec.COMPATIBLE_TLS);

        okHttpClient.setConnectionSpecs(protocols);

        HttpUrl.Builder apiUrlBuilder = HttpUrl.parse("https://apps.utility.example:18082/v10/meterreading.php")
                .newBuilder();

        apiUrlBuilder.addQueryParameter("email", email);
        apiUrlBuilder.addQueryParameter("deviceid", deviceid);
        apiUrlBuilder.addQueryParameter("accountidentifier", accountidentifier);

        // Captured as final so it is built once from the current preferences; later preference
        // changes do not affect a request already sent.
        final String url = apiUrlBuilder.build().toString();

        Request.Builder requestBuilder = new Request.Builder()
                .header("token", tokenvalue)
                .url(url);

        // The reply is handled asynchronously, so this method returns at once and the loading
        // spinner stays up until one of the callback paths dismisses it.
        okHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Posted to the UI thread because dismissing the dialog and building an
                // AlertDialog must happen there, whichever thread calls onFailure.
                SubmitMeterReadingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                .setMessage("Something went wrong. Please try again later.")
                                .setTitle("Oooopss...")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        SubmitMeterReadingActivity.this.finish();
                                        // The slide animation must follow finish so the closing
                                        // transition replaces the default one.
                                        SubmitMeterReadingActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // When isSuccessful() reports false the body is never parsed; the same closing error dialog
                // is shown as for an exception.
                if (!response.isSuccessful()) {
                    response.body().close();
                    SubmitMeterReadingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();

                            new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                    .setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            SubmitMeterReadingActivity.this.finish();
                                            SubmitMeterReadingActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                        }
                                    }).show();
                        }
                    });
                } else {
                    try {
                        // The body must be a JSON array; a non-array body, an empty array or a
                        // first element without STATUS throws JSONException, handled by the outer
                        // catch with the closing error dialog.
                        final JSONArray result = new JSONArray(response.body().string());

                        // Read on the calling thread and captured as final so the UI runnable only
                        // branches on it; comparisons below ignore case, so "success" and
                        // "SUCCESS" behave alike.
                        final String status = result.getJSONObject(0).getString("STATUS");

                        SubmitMeterReadingActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The session is treated as ended: alerts are unsubscribed if
                                // enabled, all stored preferences are wiped, and the user is sent
                                // to LoginActivity with this screen finished.
                                if (status.equalsIgnoreCase("EXPIRED")) {
                                    Toast.makeText(SubmitMeterReadingActivity.this, "Please login again", Toast.LENGTH_LONG).show();

                                    // ALERTS is read before the editor clears the preferences;
                                    // after clear the default false would be returned and the
                                    // Firebase calls skipped.
                                    if (sharedPreferences.getBoolean("ALERTS", false)) {
                                        try {
                                            // IOException from these two calls is ignored so the
                                            // logout continues even if they fail.
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        } catch (IOException e) {

                                        }
                                    }

                                    SharedPreferences.Editor editor = sharedPreferences.edit();

                                    // clear removes every key in the default preferences,
                                    // including EMAILADDRESS, DEVICEID and token, so all later
                                    // requests start empty until the user signs in again.
                                    editor.clear();
                                    editor.apply();

                                    progressDialog.dismiss();

                                    // LoginActivity is started before finish so the user lands on
                                    // it rather than returning to an earlier screen.
                                    SubmitMeterReadingActivity.this.startActivity(new Intent(SubmitMeterReadingActivity.this, LoginActivity.class));
                                    SubmitMeterReadingActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    SubmitMeterReadingActivity.this.finish();

                                } else if (status.equalsIgnoreCase("UNAVAILABLE")) {
                                    progressDialog.dismiss();

                                    new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                            .setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    SubmitMeterReadingActivity.this.finish();
                                                    SubmitMeterReadingActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                }
                                            }).show();
                                } else if (status.equalsIgnoreCase("ERROR")) {
                                    progressDialog.dismiss();

                                    new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                            .setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    SubmitMeterReadingActivity.this.finish();
                                                    SubmitMeterReadingActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                }
                                            }).show();
                                } else if (status.equalsIgnoreCase("SUCCESS")) {
                                    try {
                                        // The serial is expected in the second array element under
                                        // "value"; a one-element reply throws JSONException and
                                        // closes the screen after the error dialog.
                                        String meterserialvalue = result.getJSONObject(1).getString("value");

                                        // An empty serial is shown as "N/A" so the label never
                                        // appears blank.
                                        if (meterserialvalue.equalsIgnoreCase("")) {
                                            meterSerial.setText("N/A");
                                        } else {
                                            meterSerial.setText(meterserialvalue);
                                        }
                                        // On success the spinner is dismissed only after the label
                                        // is set, and the screen stays open for entry.
                                        progressDialog.dismiss();
                                    } catch (JSONException e) {
                                        progressDialog.dismiss();

                                        new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                                .setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Oooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        SubmitMeterReadingActivity.this.finish();
                                                        SubmitMeterReadingActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                    }
                                                }).show();
                                    } catch (Exception e) {
                                        progressDialog.dismiss();

                                        new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                                .setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Oooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        SubmitMeterReadingActivity.this.finish();
                                                        SubmitMeterReadingActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                    }
                                                }).show();
                                    }
                                } else {
                                    progressDialog.dismiss();

                                    new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                            .setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    SubmitMeterReadingActivity.this.finish();
                                                    SubmitMeterReadingActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                }
                                            }).show();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // Reached when the body is not a usable JSON array or lacks STATUS in its
                        // first element.
                        SubmitMeterReadingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();

                                new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                        .setMessage("Something went wrong. Please try again later.")
                                        .setTitle("Oooopss...")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                SubmitMeterReadingActivity.this.finish();
                                                SubmitMeterReadingActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                            }
                                        }).show();
                            }
                        });
                    }
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() is used as the toolbar controller after setSupportActionBar installs the toolbar; the title comes from
        // the enterreading string resource.
        getSupportActionBar().setTitle(getResources().getString(R.string.enterreading));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);

        // Swiping on the scroll view closes the screen
        findViewById(R.id.nested_scroll_view).setOnTouchListener(new ListTouchCallback(this) {
            @Override
            public void onSwipeRight() {
                // The keyboard is hidden before finish so it does not stay on screen over the
                // previous activity.
                SubmitMeterReadingActivity.this.hideKeyboard();
                SubmitMeterReadingActivity.this.finish();
                SubmitMeterReadingActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });
    }

    /**
     * Sends the typed reading for the same account as the fetch; unlike fetch failures, every
     * outcome here leaves the screen open, since each dialog's Okay only cancels the dialog so the
     * user can retry or correct the value.
     */
    private void submitReading() {

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String email = sharedPreferences.getString("EMAILADDRESS", "");
        final String deviceid = sharedPreferences.getString("DEVICEID", "");
        // Resolved the same way as in fetchMeterReading, so the reading goes to the account whose
        // serial is displayed.
        final String accountidentifier = propertyIdentifier.equalsIgnoreCase("") ? sharedPreferences.getString("ACTIVEACCESSIBLEACCOUNTS", "") : propertyIdentifier;
        final String tokenvalue = sharedPreferences.getString("token", "");

        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);

        ArrayList<ConnectionSpec> protocols = new ArrayList<>();

        protocols.add(ConnectionSpec.MODERN_TLS);
        protocols.add(ConnectionSpec.COMPATIBLE_TLS);

        okHttpClient.setConnectionSpecs(protocols);

        HttpUrl.Builder apiUrlBuilder = HttpUrl.parse("https://apps.utility.example:18082/v10/submitmeterreading.php")
                .newBuilder();

        apiUrlBuilder.addQueryParameter("email", email);
        apiUrlBuilder.addQueryParameter("deviceid", deviceid);
        apiUrlBuilder.addQueryParameter("accountidentifier", accountidentifier);
        // The raw field text is sent, not the trimmed text the Send button checks, so "  1234 "
        // passes the check and is sent with its spaces.
        apiUrlBuilder.addQueryParameter("meterreading", meterReading.getText().toString());

        final String url = apiUrlBuilder.build().toString();

        Request.Builder requestBuilder = new Request.Builder()
                .header("token", tokenvalue)
                .url(url);

        // Asynchronous like the fetch: the processing spinner shown by the Send button stays up
        // until a callback dismisses it.
        okHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Submission errors keep the screen open so the entered reading is not lost; only
                // the dialog is closed on Okay.
                SubmitMeterReadingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                .setMessage("Something went wrong. Please try again later.")
                                .setTitle("Oooopss...")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Dismissed first so every later branch, including a JSON failure, leaves no
                // spinner up.
                progressDialog.dismiss();

                if (!response.isSuccessful()) {
                    response.body().close();
                    SubmitMeterReadingActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                    .setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }).show();
                        }
                    });
                } else {
                    try {
                        // Unlike the fetch reply, this body must be a single JSON object with a
                        // "response" string; anything else throws JSONException and shows the
                        // generic error.
                        final JSONObject result = new JSONObject(response.body().string());

                        final String status = result.getString("response");

                        SubmitMeterReadingActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // "Z" shows the success message and then empties the input so the
                                // same reading is not sent twice by a second tap.
                                if (status.equalsIgnoreCase("Z")) {
                                    new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                            .setMessage("Thank you - your submission was successful.")
                                            .setTitle("Nice...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            }).show();

                                    meterReading.setText("");

                                } else if (status.equalsIgnoreCase("Y")) {

                                    try {
                                        String message = result.getString("badFieldDescription");

                                        new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                                .setMessage(message)
                                                .setTitle("Hmmm...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                }).show();
                                    } catch (JSONException e) {
                                        new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                                .setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Oooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                }).show();
                                    }
                                } else if (status.equalsIgnoreCase("UNAVAILABLE")) {
                                    new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                            .setMessage("This app this currenly unavailable. Please try again later.")
                                            .setTitle("Hmmm...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            }).show();
                                } else {
                                    new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                            .setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            }).show();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // Reached when the body is not a JSON object or has no "response" field.
                        SubmitMeterReadingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                                        .setMessage("Something went wrong. Please try again later.")
                                        .setTitle("Oooopss...")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Called from onCreate after meterReading is found, since the Send listener reads that field
     * when tapped.
     */
    void setupListeners() {
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input is refused with a dialog and no request is made.
                if (!meterReading.getText().toString().trim().equalsIgnoreCase("")) {
                    hideKeyboard();

                    progressDialog = null;
                    // A fresh dialog with a "Processing ..." message replaces the loading one; the
                    // old instance is only dropped from the field, and submitReading's callbacks
                    // dismiss this new one.
                    progressDialog = new ProgressDialog(SubmitMeterReadingActivity.this);

                    progressDialog.setMessage("Processing ...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    // Not cancelable, so the user cannot tap Send again until a reply or error
                    // arrives and dismisses it.
                    progressDialog.setCancelable(false);

                    progressDialog.show();

                    // Called after the dialog is shown so the field is never null when a callback
                    // dismisses it.
                    submitReading();
                } else {
                    new AlertDialog.Builder(SubmitMeterReadingActivity.this)
                            .setMessage("Please enter Meter Reading.")
                            .setTitle("Hmmm...")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();
                }
            }
        });

        findViewById(R.id.parentview).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the background hides the keyboard; returning true consumes the touch so
                // nothing else handles it.
                hideKeyboard();

                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_submitmeterreading);

        // getExtras or the extra itself may be missing; the resulting exception is swallowed and
        // propertyIdentifier stays empty, so the stored account is used.
        try {
            String value = getIntent().getExtras().getString("PropertyIdentifier");

            // An empty extra is ignored, leaving the default so the fallback in both requests
            // applies.
            if (!value.equalsIgnoreCase("")) {
                propertyIdentifier = value;
            }
        } catch (Exception e) {

        }

        // Runs after setContentView, since it looks up the toolbar and scroll view in that layout.
        setupToolbar();

        meterSerial = (TextView) findViewById(R.id.meterserial);

        meterReading = (TextInputEditText) findViewById(R.id.meterreading);

        setupListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hides the keyboard and closes with the slide animation, then still passes the event
        // to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The toolbar's up arrow, enabled in setupToolbar, closes the screen the same way as
            // Back.
            case android.R.id.home:
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The fetch starts here rather than in onCreate, after the views and listeners exist, so the
     * reply can safely fill meterSerial.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        hideKeyboard();

        progressDialog = null;
        // The loading spinner must be assigned before fetchMeterReading, since every fetch
        // callback path dismisses this field.
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user waits for the fetch to end in a filled label, an error
        // dialog or a logout.
        progressDialog.setCancelable(false);

        progressDialog.show();

        fetchMeterReading();
    }
}
