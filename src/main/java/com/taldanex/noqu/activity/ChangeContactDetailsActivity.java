/*
 * Shows a signed-in customer's contact details and lets them edit a preferred name and three phone
 * numbers, exchanging data with a remote service over HTTPS through OkHttp. onCreate binds the
 * views and listeners. onPostCreate then opens a blocking "Loading" dialog and calls
 * loadContactDetails, whose asynchronous callback fills the fields or reports an error. The save
 * button validates the preferred name, opens a "Processing" dialog and calls saveContactDetails,
 * which sends the trimmed field values as query parameters. Both requests read the email, device
 * ID and token from default shared preferences, and each handled outcome dismisses the shared
 * progressDialog and shows its result on the UI thread. A failed load closes the screen once
 * acknowledged, while a failed save leaves it open for another try.
 */
package com.taldanex.noqu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

/**
 * Keeps no state beyond view references and the current progress dialog, so each new instance
 * reloads everything from the server and from shared preferences.
 */
public class ChangeContactDetailsActivity extends AppCompatActivity {

    /**
     * The single progress dialog on screen at a time. onPostCreate and the save button each create
     * a new one before starting a request, and only that request's callbacks dismiss it, so it
     * must be assigned before either request method runs.
     */
    ProgressDialog progressDialog;
    /**
     * Read-only labels filled from shared preferences after a successful load, not from the server
     * response.
     */
    TextView customerNameView, emailView;
    /**
     * Editable fields. Loading overwrites them with server values, and saving sends their trimmed
     * text as phone1, phone2, phone3 and MYNAME.
     */
    TextInputEditText preferredNameField, homePhoneField, mobilePhoneField, workPhoneField;

    /**
     * Hides the soft keyboard for whichever view has focus. When nothing is focused,
     * getCurrentFocus returns null and the resulting exception is swallowed, so callers may invoke
     * this at any moment, including from onPostCreate before any field is focused.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetches the customer's stored details asynchronously and returns at once. Results arrive in
     * the callback on an OkHttp worker thread, so every view and dialog change is wrapped in
     * runOnUiThread. Callers must already be showing progressDialog, because each outcome
     * dismisses it.
     */
    private void loadContactDetails() {

        // Email and device ID identify the customer in the query string; a missing preference key
        // yields the supplied default instead of throwing.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ChangeContactDetailsActivity.this);
        String email = sharedPref.getString("EMAILADDRESS", "");
        String deviceID = sharedPref.getString("DEVICEID", "");

        String URL = "https://apps.utility.example:18082/v10/customerdetails.php";

        // The session token travels as a request header rather than in the query string; the
        // EXPIRED status handled below sends the user back to login.
        String token = sharedPref.getString("token", "");

        // A new client is built for each call, with 30-second connect and read limits; exceeding
        // either raises an IOException that is delivered to onFailure.
        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        // Restricts TLS negotiation to OkHttp's modern and compatible connection specs, tried in
        // that order.
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        // addQueryParameter percent-encodes each value, so an email containing '+' or '@' reaches
        // the server intact.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(URL).newBuilder();
        urlBuilder.addQueryParameter("email", email);
        urlBuilder.addQueryParameter("deviceid", deviceID);

        String requestUrl = urlBuilder.build().toString();

        // With no method or body set, the builder produces a GET request.
        final Request request =
                new Request.Builder().header("token", token)
                        .url(requestUrl)
                        .build();

        // enqueue runs the call off the main thread and invokes exactly one of onFailure or
        // onResponse when it ends.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

                // Network errors and timeouts land here. The dialog cannot be cancelled, and its
                // only button finishes the activity, since the screen has nothing to show without
                // the loaded data.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                        alertDialog.setMessage("Something went wrong. Please try again later.")
                                .setTitle("Oooopss...")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton("Okay",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                ChangeContactDetailsActivity.this.finish();
                                                ChangeContactDetailsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                            }
                                        }).show();
                    }
                });

            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-2xx HTTP status is handled like a network failure. The body is closed
                // without being read so the connection is released.
                if (!response.isSuccessful()) {
                    response.body().close();
                    ChangeContactDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                            alertDialog.setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    ChangeContactDetailsActivity.this.finish();
                                                    ChangeContactDetailsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                }
                                            }).show();
                        }
                    });
                    // Request not successful
                } else {

                    try {
                        // string() reads the whole body and closes it, so the body can be consumed
                        // only once, here.
                        String resp = response.body().string();

                        // The expected reply is a JSON array: element 0 carries STATUS and, on
                        // SUCCESS, element 1 carries a Detail array. A non-array body or a missing
                        // STATUS throws here and jumps to the catch at the end.
                        JSONArray array = new JSONArray(resp);
                        JSONObject obj = array.getJSONObject(0);
                        final String status = obj.getString("STATUS");

                        // status is final so this UI runnable can read it. The comparisons below
                        // ignore case, so "success" and "SUCCESS" both match.
                        ChangeContactDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Session ended: drop push alerts if they were enabled, wipe saved
                                // preferences, and replace this screen with LoginActivity.
                                if (status.equalsIgnoreCase("EXPIRED")) {
                                    Toast.makeText(ChangeContactDetailsActivity.this, "Please login again", Toast.LENGTH_LONG).show();

                                    // ALERTS gates the Firebase cleanup; only when it is true are
                                    // the alerts topic subscription and the instance ID removed.
                                    // An IOException from deleteInstanceId is ignored so the
                                    // logout still continues.
                                    boolean alertsFlag = sharedPref.getBoolean("ALERTS", false);
                                    if (alertsFlag) {
                                        try {
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        } catch (IOException ignored) {
                                        }
                                    }

                                    // clear() removes every key, including token, email and device
                                    // ID, not only the session. apply() updates the in-memory copy
                                    // at once and writes to disk in the background.
                                    SharedPreferences.Editor sharedEditor = sharedPref.edit();
                                    sharedEditor.clear();
                                    sharedEditor.apply();
                                    progressDialog.dismiss();

                                    // LoginActivity is started and this activity finished, so
                                    // pressing back on the login screen does not return here.
                                    Intent myIntent = new Intent(ChangeContactDetailsActivity.this, LoginActivity.class);
                                    ChangeContactDetailsActivity.this.startActivity(myIntent);
                                    ChangeContactDetailsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    ChangeContactDetailsActivity.this.finish();

                                } else if (status.equalsIgnoreCase("UNAVAILABLE")) {
                                    // UNAVAILABLE, ERROR and any unrecognised status below all
                                    // show the same generic dialog, whose button closes the
                                    // screen.
                                    progressDialog.dismiss();
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                    alertDialog.setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            ChangeContactDetailsActivity.this.finish();
                                                            ChangeContactDetailsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                        }
                                                    }).show();
                                } else if (status.equalsIgnoreCase("ERROR")) {
                                    progressDialog.dismiss();
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                    alertDialog.setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            ChangeContactDetailsActivity.this.finish();
                                                            ChangeContactDetailsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                        }
                                                    }).show();
                                } else if (status.equalsIgnoreCase("SUCCESS")) {

                                    try {

                                        // This obj shadows the outer one that holds element 0.
                                        // Element 1 is read only on SUCCESS, so a reply with a
                                        // single element fails here and falls to the JSONException
                                        // dialog.
                                        JSONObject obj = array.getJSONObject(1);

                                        JSONArray detailsarray = obj.getJSONArray("Detail");

                                        // Each value stays empty unless the Detail array supplies
                                        // it, so a missing entry clears the matching field on
                                        // screen.
                                        String preferredname = "", homephone = "", mobilephone = "", workphone = "";

                                        if (detailsarray.length() > 0) {

                                            // Each entry is a fieldId/fieldValue pair matched
                                            // without regard to case. For example,
                                            // [{fieldId:"phone2", fieldValue:"0412"}] sets only
                                            // mobilephone to "0412". Unknown ids are ignored, and
                                            // a repeated id keeps its last value.
                                            for (int i = 0; i < detailsarray.length(); i++) {

                                                JSONObject detailsobj = detailsarray.getJSONObject(i);

                                                if (detailsobj.getString("fieldId").equalsIgnoreCase("PHONE1")) {
                                                    homephone = detailsobj.getString("fieldValue");
                                                } else if (detailsobj.getString("fieldId").equalsIgnoreCase("PHONE2")) {
                                                    mobilephone = detailsobj.getString("fieldValue");
                                                } else if (detailsobj.getString("fieldId").equalsIgnoreCase("PHONE3")) {
                                                    workphone = detailsobj.getString("fieldValue");
                                                } else if (detailsobj.getString("fieldId").equalsIgnoreCase("MYNAME")) {
                                                    preferredname = detailsobj.getString("fieldValue");
                                                }
                                            }

                                        }

                                        // The displayed name and email come from preferences
                                        // stored earlier, not from this response.
                                        String customername = sharedPref.getString("CUSTOMERNAME", "");
                                        String emailaddr = sharedPref.getString("EMAILADDRESS", "");

                                        customerNameView.setText(customername);
                                        emailView.setText(emailaddr);

                                        preferredNameField.setText(preferredname);
                                        homePhoneField.setText(homephone);
                                        mobilePhoneField.setText(mobilephone);
                                        workPhoneField.setText(workphone);

                                        // Dismissed only after every field is filled, so the
                                        // non-cancellable spinner blocks edits until the data is
                                        // in place.
                                        progressDialog.dismiss();

                                    } catch (JSONException e) {

                                        // A missing element 1, Detail array, fieldId or fieldValue
                                        // ends up here, with the same dialog that closes the
                                        // screen.
                                        progressDialog.dismiss();

                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                        alertDialog.setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Oooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                ChangeContactDetailsActivity.this.finish();
                                                                ChangeContactDetailsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                            }
                                                        }).show();

                                    } catch (Exception ex) {
                                        // Any other runtime exception while reading or filling the
                                        // fields gets the same treatment, so the loading dialog
                                        // does not stay up after such a failure.
                                        progressDialog.dismiss();
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                        alertDialog.setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Oooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                ChangeContactDetailsActivity.this.finish();
                                                                ChangeContactDetailsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                            }
                                                        }).show();
                                    }

                                } else {
                                    progressDialog.dismiss();
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                    alertDialog.setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            ChangeContactDetailsActivity.this.finish();
                                                            ChangeContactDetailsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                        }
                                                    }).show();
                                }

                            }
                        });

                    } catch (JSONException | IOException ex) {

                        // Reading the body, parsing the array or reading STATUS failed on the
                        // callback thread, so the error dialog is posted to the UI thread.
                        ChangeContactDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                alertDialog.setMessage("Something went wrong. Please try again later.")
                                        .setTitle("Oooopss...")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Okay",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        ChangeContactDetailsActivity.this.finish();
                                                        ChangeContactDetailsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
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
     * Installs the toolbar as the action bar with an up arrow; presses on it arrive in
     * onOptionsItemSelected as android.R.id.home. It must run after setContentView, because it
     * looks up views in the inflated layout.
     */
    private void setupToolbar() {

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.changecontactdetails));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActivityThemeHelper.applyStatusBarColor(this);

        View layout = findViewById(R.id.nested_scroll_view);

        // implementing setOnTouchListener
        layout.setOnTouchListener(new ListTouchCallback(ChangeContactDetailsActivity.this) {
            @Override
            public void onSwipeRight() {
                hideKeyboard();
                ChangeContactDetailsActivity.this.finish();
                ChangeContactDetailsActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });
    }

    /**
     * Sends the edited values and reports the server's verdict in a dialog. Unlike loading, every
     * dialog here only closes itself, leaving the screen open for corrections. progressDialog must
     * already be showing, as the save button arranges.
     */
    private void saveContactDetails() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ChangeContactDetailsActivity.this);
        String email = sharedPref.getString("EMAILADDRESS", "");
        String deviceID = sharedPref.getString("DEVICEID", "");

        String URL = "https://apps.utility.example:18082/v10/changecustomerdetails.php";

        String token = sharedPref.getString("token", "");

        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        HttpUrl.Builder urlBuilder = HttpUrl.parse(URL).newBuilder();
        urlBuilder.addQueryParameter("email", email);
        urlBuilder.addQueryParameter("deviceid", deviceID);
        // Values are trimmed, so "  0412 " is sent as "0412"; blank phone fields are still sent,
        // with no value.
        urlBuilder.addQueryParameter("phone1", homePhoneField.getText().toString().trim());
        urlBuilder.addQueryParameter("phone2", mobilePhoneField.getText().toString().trim());
        urlBuilder.addQueryParameter("phone3", workPhoneField.getText().toString().trim());
        // The preferred name goes under the upper-case key MYNAME, the same id read from Detail
        // during loading, while the phone keys are lower case.
        urlBuilder.addQueryParameter("MYNAME", preferredNameField.getText().toString().trim());

        String requestUrl = urlBuilder.build().toString();

        // All data travels in the query string of a GET request; no body is attached.
        final Request request =
                new Request.Builder().header("token", token)
                        .url(requestUrl)
                        .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

                // On a network failure the dialog only dismisses itself, so the user's edits
                // remain on screen and can be saved again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                        alertDialog.setMessage("Something went wrong. Please try again later.")
                                .setTitle("Oooopss...")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton("Okay",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }).show();

                    }
                });

            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The progress dialog is dismissed here, before any branch, so none of the later
                // paths repeat the call.
                progressDialog.dismiss();
                if (!response.isSuccessful()) {
                    // Non-2xx status: the unread body is closed to free the connection, and a
                    // generic error is shown.
                    response.body().close();
                    ChangeContactDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                            alertDialog.setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            }).show();

                        }
                    });
                    // Request not successful
                } else {

                    try {
                        String resp = response.body().string();
                        // Unlike the load reply, this is a single JSON object whose "response"
                        // field carries the outcome. A missing field or a non-object body goes to
                        // the catch below.
                        JSONObject obj = new JSONObject(resp);
                        final String result = obj.getString("response");
                        // The runnable captures obj so the B branch can read badFieldDescription
                        // later, on the UI thread.
                        ChangeContactDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Result A shows the saved confirmation; because the comparison
                                // ignores case, "a" counts too.
                                if (result.equalsIgnoreCase("A")) {

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                    alertDialog.setMessage("Thank you - your changes have been saved.")
                                            .setTitle("Nice...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    }).show();

                                } else if (result.equalsIgnoreCase("UNAVAILABLE")) {
                                    // UNAVAILABLE gets its own wording instead of the generic
                                    // error.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                    alertDialog.setMessage("This app this currenly unavailable. Please try again later.")
                                            .setTitle("Hmmm...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    }).show();
                                } else if (result.equalsIgnoreCase("B")) {
                                    // For B, the server's explanation is shown word for word as
                                    // the dialog message. If badFieldDescription is absent, the
                                    // generic error is shown instead.
                                    try {
                                        String badFieldDescription = obj.getString("badFieldDescription");
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                        alertDialog.setMessage(badFieldDescription)
                                                .setTitle("Hmmm...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                            }
                                                        }).show();
                                    } catch (JSONException e) {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                        alertDialog.setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Oooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                            }
                                                        }).show();
                                    }
                                } else {

                                    // Any other result value falls back to the generic error.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                    alertDialog.setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    }).show();

                                }
                            }
                        });

                    } catch (JSONException | IOException ex) {

                        // Reading or parsing failed on the callback thread, so the dialog is
                        // posted to the UI thread; the progress dialog was already dismissed
                        // above.
                        ChangeContactDetailsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                                alertDialog.setMessage("Something went wrong. Please try again later.")
                                        .setTitle("Oooopss...")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Okay",
                                                new DialogInterface.OnClickListener() {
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
     * Wires the save button and a tap-anywhere handler. It is called from onCreate after the
     * fields are bound, because the click handler reads them.
     */
    void setupListeners() {

        findViewById(R.id.btnSaveChanges).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validation happens before any dialog or request. A name made only of spaces
                // trims to nothing and is rejected; the phone fields are not checked here.
                String prefname = preferredNameField.getText().toString().trim();

                if (prefname.equalsIgnoreCase("")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeContactDetailsActivity.this);
                    alertDialog.setMessage("Please note Preferred Name is mandatory.")
                            .setTitle("Hmmm...")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setPositiveButton("Okay",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }).show();

                } else {

                    hideKeyboard();

                    progressDialog = null;
                    // A new non-cancellable spinner blocks further taps until the save callback
                    // dismisses it, so a second save cannot be started while one is pending.
                    progressDialog = new ProgressDialog(ChangeContactDetailsActivity.this);
                    progressDialog.setMessage("Processing ...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    saveContactDetails();
                }
            }
        });

        // Any touch on the parent view hides the keyboard; returning true consumes the event, so
        // it is not passed on.
        findViewById(R.id.parentview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return true;
            }
        });
    }

    /**
     * Views are bound before setupListeners because the save handler reads the fields, and the
     * network load waits for onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changecontactdetails);
        setupToolbar();

        customerNameView = findViewById(R.id.customername);
        emailView = findViewById(R.id.emailaddress);

        preferredNameField = findViewById(R.id.preferredname);
        homePhoneField = findViewById(R.id.homephone);
        mobilePhoneField = findViewById(R.id.mobilephone);
        workPhoneField = findViewById(R.id.workphone);

        setupListeners();

    }

    /**
     * Back hides the keyboard and finishes with the slide animation; the key event is then still
     * passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The toolbar's up arrow acts like back and returns true to mark the item as handled; other
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate has finished, so the views exist. The loading dialog must be shown
     * before loadContactDetails, because each handled outcome of that request dismisses it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        hideKeyboard();

        progressDialog = null;
        progressDialog = new ProgressDialog(ChangeContactDetailsActivity.this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        loadContactDetails();
    }
}
