/*
 * Collects a new address, a contact number, a required date and a preferred time, and sends them
 * with stored account details to a remote service. onCreate looks up the four inputs, then
 * setupListeners wires the send button, the date picker and a touch handler that hides the
 * keyboard. Pressing send checks the fields, shows a blocking progress dialog and calls
 * submitRequest. Its asynchronous callbacks dismiss that dialog and show one alert chosen by the
 * reply. The progress dialog field is the state shared between the click handler and the
 * callbacks, so it must be assigned before submitRequest runs.
 */
package com.taldanex.noqu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.android.material.textfield.TextInputEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.HttpUrl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ActivityThemeHelper;
import app.core.ListTouchCallback;

public class MovePropertyActivity extends AppCompatActivity {

    /**
     * Input fields read on send and all cleared after a successful reply; assigned in onCreate
     * before any listener touches them.
     */
    TextInputEditText addressField, contactField, dateField, preferredTimeField;
    /**
     * Created by the send handler just before submitRequest and dismissed on every callback path;
     * it stays null until the first send.
     */
    ProgressDialog progressDialog;

    /**
     * Hides the soft keyboard for the focused view's window; any exception, such as no view
     * holding focus, is ignored so callers carry on.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.moveproperty));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActivityThemeHelper.applyStatusBarColor(this);
        // A right swipe on the scrolling content closes the screen with the same steps and
        // transition as Back.
        findViewById(R.id.nested_scroll_view).setOnTouchListener(new ListTouchCallback(this) {
            @Override
            public void onSwipeRight() {
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });
    }

    /**
     * Builds a request carrying the form data and stored identifiers, then enqueues it, so the
     * outcome is handled in callbacks rather than returned here. Each reply path dismisses
     * progressDialog and ends with exactly one alert.
     */
    private void submitRequest() {
        // Values missing from preferences become empty strings and are sent as empty parameters
        // rather than left out.
        final SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);
        String emailAddress = defPref.getString("EMAILADDRESS", "");
        String deviceId = defPref.getString("DEVICEID", "");
        // Read from the plural key ACTIVEACCESSIBLEACCOUNTS and sent as the accountidentifier
        // parameter.
        String accountIdentifier = defPref.getString("ACTIVEACCESSIBLEACCOUNTS", "");
        String token = defPref.getString("token", "");
        String url = "";
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
        okHttpClient.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
        String hostDetailURL = "https://apps.utility.example:18082/v10/moveproperty.php";
        // Every value, including the stored identifiers, travels as a query parameter on the URL;
        // the form fields are trimmed first, so surrounding spaces are not sent.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(hostDetailURL).newBuilder();
        urlBuilder.addQueryParameter("address", addressField.getText().toString().trim());
        urlBuilder.addQueryParameter("contact", contactField.getText().toString().trim());
        urlBuilder.addQueryParameter("date", dateField.getText().toString().trim());
        urlBuilder.addQueryParameter("preferred", preferredTimeField.getText().toString().trim());
        urlBuilder.addQueryParameter("email", emailAddress);
        urlBuilder.addQueryParameter("deviceid", deviceId);
        urlBuilder.addQueryParameter("accountidentifier", accountIdentifier);
        // url ends up holding the full URL with its query string, and that string becomes
        // the request URL.
        url = urlBuilder.build().toString();
        Request.Builder requestBuilder = new Request.Builder();
        // The stored token goes in a header named token rather than in the query string.
        requestBuilder.header("token", token);
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Callback UI work goes through runOnUiThread, so dialogs are built on the main
                // thread whichever thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Every alert here is non-cancellable, so only its Okay button, which just
                        // cancels the dialog, closes it; the screen and the entered fields stay
                        // for another try.
                        new AlertDialog.Builder(MovePropertyActivity.this)
                                .setMessage("Something went wrong. Please try again later.")
                                .setTitle("Oooopss...")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Dismissed before the status is checked, so every response path below starts with
                // the spinner already gone.
                progressDialog.dismiss();
                // A response not reported as successful gets the generic error alert, and its body
                // is never read.
                if (!response.isSuccessful()) {
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(MovePropertyActivity.this)
                                    .setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show();
                        }
                    });
                } else {
                    try {
                        // The body is read once into a string and parsed. Invalid JSON or a
                        // missing response key raises JSONException, which is handled below with
                        // the generic alert. An IOException while reading the body is not caught
                        // here and leaves through the method's throws clause.
                        final JSONObject jsonObject = new JSONObject(response.body().string());
                        final String responseCode = jsonObject.getString("response");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reply codes are compared ignoring case, so lower-case and
                                // upper-case codes take the same branch.
                                if (responseCode.equalsIgnoreCase("Z")) {
                                    new AlertDialog.Builder(MovePropertyActivity.this)
                                            .setMessage("Your request has been sent to our team for review and action.")
                                            .setTitle("Nice...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }).show();
                                    // After the confirmation the four fields are cleared, so a
                                    // second send fails validation until the form is filled in
                                    // again.
                                    addressField.setText("");
                                    contactField.setText("");
                                    dateField.setText("");
                                    preferredTimeField.setText("");
                                } else if (responseCode.equalsIgnoreCase("Y")) {
                                    try {
                                        // Both keys must be present. With badFieldId contact and
                                        // badFieldDescription invalid number, the message reads
                                        // contact - invalid number; if either key is missing, the
                                        // generic alert is shown instead.
                                        String badFieldDescription = jsonObject.getString("badFieldDescription");
                                        String badFieldId = jsonObject.getString("badFieldId");
                                        new AlertDialog.Builder(MovePropertyActivity.this)
                                                .setMessage(badFieldId + " - " + badFieldDescription)
                                                .setTitle("Hmmm...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                }).show();
                                    } catch (JSONException ex) {
                                        new AlertDialog.Builder(MovePropertyActivity.this)
                                                .setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Oooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                }).show();
                                    }
                                } else if (responseCode.equalsIgnoreCase("UNAVAILABLE")) {
                                    // UNAVAILABLE gets its own message, and the fields keep their
                                    // contents.
                                    new AlertDialog.Builder(MovePropertyActivity.this)
                                            .setMessage("This app this currenly unavailable. Please try again later.")
                                            .setTitle("Hmmm...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }).show();
                                } else {
                                    // Any other reply code gets the generic alert, and the fields
                                    // keep their contents.
                                    new AlertDialog.Builder(MovePropertyActivity.this)
                                            .setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }).show();
                                }
                            }
                        });
                    } catch (JSONException ex) {
                        // A JSON error raised while parsing the reply is also shown through
                        // runOnUiThread, with the same generic alert.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(MovePropertyActivity.this)
                                        .setMessage("Something went wrong. Please try again later.")
                                        .setTitle("Oooopss...")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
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
     * Wires the send button, the date field and the root view; the four fields must already be
     * looked up, because dateField is dereferenced directly here.
     */
    void setupListeners() {
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation trims each field first, so whitespace-only input counts as empty; any
                // blank field stops the send with a toast and no request is made.
                if (addressField.getText().toString().trim().equalsIgnoreCase("") ||
                        contactField.getText().toString().trim().equalsIgnoreCase("") ||
                        dateField.getText().toString().trim().equalsIgnoreCase("") ||
                        preferredTimeField.getText().toString().trim().equalsIgnoreCase("")
                ) {
                    Toast.makeText(MovePropertyActivity.this, "Please fill in all required fields", Toast.LENGTH_SHORT).show();
                } else {
                    hideKeyboard();
                    // A new non-cancellable spinner is created on every send and assigned before
                    // submitRequest, whose callbacks dismiss it.
                    progressDialog = new ProgressDialog(MovePropertyActivity.this);
                    progressDialog.setMessage("Processing ...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    submitRequest();
                }
            }
        });
        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today's year, month and day.
                Calendar now = Calendar.getInstance();
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                // A fresh Calendar keeps the current time of day and takes only
                                // the chosen year, month and day. The month passes straight
                                // between Calendar.MONTH and the picker in both directions, so
                                // both use the same zero-based numbering.
                                Calendar now = Calendar.getInstance();
                                now.set(Calendar.YEAR, year);
                                now.set(Calendar.MONTH, monthOfYear);
                                now.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                long timeInMillis = now.getTimeInMillis();
                                // The chosen moment is turned into milliseconds and formatted by
                                // ActivityThemeHelper.formatDate for display in the field.
                                dateField.setText(ActivityThemeHelper.formatDate(timeInMillis));
                            }
                        },
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                datePickerDialog.setThemeDark(false);
                datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimary));
                datePickerDialog.setMinDate(now);
                // Shown through the support fragment manager under the tag Datepickerdialog.
                datePickerDialog.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });
        // Touching the root view hides the keyboard and returns true, so the touch is consumed
        // there.
        findViewById(R.id.parentview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moveproperty);
        setupToolbar();
        // The fields are looked up before setupListeners, which calls a method on dateField
        // directly and would throw if it were still null.
        addressField = (TextInputEditText) findViewById(R.id.newaddress);
        contactField = (TextInputEditText) findViewById(R.id.contactphonenumber);
        dateField = (TextInputEditText) findViewById(R.id.daterequired);
        preferredTimeField = (TextInputEditText) findViewById(R.id.preferredtime);
        setupListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the exit transition, yet still forwards the key to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow closes the screen like Back and consumes the event by returning true.
        if (itemId == android.R.id.home) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
