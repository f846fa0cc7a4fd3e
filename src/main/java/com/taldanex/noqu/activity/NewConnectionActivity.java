/*
 * Sends a new-connection request built from an address, contact number, date and preferred time to
 * a fixed HTTPS endpoint. onCreate sets up the toolbar, finds the four fields and wires the
 * listeners. The send button validates the fields, shows a modal spinner and calls submitRequest.
 * submitRequest adds the email, device id, account list and token saved in default
 * SharedPreferences, then enqueues the call. Every outcome becomes a dialog posted back to the UI
 * thread. progressDialog is shared state: the button handler creates it and the callbacks dismiss
 * it. Back, Up and a right swipe all close the screen with the same slide-out animation.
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

import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.android.material.textfield.TextInputEditText;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

public class NewConnectionActivity extends AppCompatActivity {

    /**
     * Bound in onCreate. Every handler reads these with getText().toString().trim(), so input that
     * is only whitespace counts as empty.
     */
    TextInputEditText addressField;
    TextInputEditText dateField;
    TextInputEditText contactField;
    TextInputEditText preferredField;

    /**
     * A new dialog is created on each valid send press and dismissed by whichever callback ends
     * that request. It is not cancelable, so the form stays blocked until the request finishes.
     */
    ProgressDialog progressDialog;

    /**
     * Hides the soft keyboard for the focused view. getCurrentFocus() returns null when nothing
     * has focus; the exception that follows is caught and ignored, so this can be called at any
     * time.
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
     * Installs the toolbar as the action bar, with the screen title and an Up arrow. It also
     * attaches a ListTouchCallback to the scroll container so that a right swipe closes the
     * screen.
     */
    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.newconnection));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);

        View containerView = findViewById(R.id.nested_scroll_view);

        containerView.setOnTouchListener(new ListTouchCallback(this) {

            @Override
            public void onSwipeRight() {

                // The keyboard is hidden before finish so it does not linger over the closing
                // screen. The slide-out animation pair matches the back and Up paths.
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }

        });
    }

    /**
     * Must run only after progressDialog is showing, because every callback path dismisses it. The
     * form values travel as query parameters, which HttpUrl percent-encodes, next to the stored
     * identity values.
     */
    private void submitRequest() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing preference key falls back to an empty string, and that empty value is still
        // sent as a parameter.
        String emailAddress = sp.getString("EMAILADDRESS","");
        String deviceId = sp.getString("DEVICEID", "");
        String activeMultipleAccountsList = sp.getString("ACTIVEACCESSIBLEACCOUNTS","");
        String token = sp.getString("token","");

        // A new client is built for each request. Connect and read each give up after 30 seconds,
        // which ends in onFailure. MODERN_TLS is tried first and COMPATIBLE_TLS second.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://apps.service.example:18082/v10/newconnection.php").newBuilder();

        urlBuilder.addQueryParameter("address", addressField.getText().toString().trim());
        urlBuilder.addQueryParameter("contact", contactField.getText().toString().trim());
        urlBuilder.addQueryParameter("date", dateField.getText().toString().trim());
        urlBuilder.addQueryParameter("preferred", preferredField.getText().toString().trim());

        urlBuilder.addQueryParameter("email", emailAddress);
        urlBuilder.addQueryParameter("deviceid", deviceId);
        urlBuilder.addQueryParameter("accountidentifier", activeMultipleAccountsList);

        String url = urlBuilder.build().toString();

        // No method or body is set, so OkHttp sends a GET. The token goes in a header, not in the
        // query string.
        Request request = new Request.Builder()
                .header("token", token)
                .url(url)
                .build();

        // enqueue returns at once and the callbacks run on an OkHttp worker thread. That is why
        // every dialog and field update is posted through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {

                // Network failures and timeouts arrive here. The spinner is dismissed on the UI
                // thread and the generic error dialog is shown.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        progressDialog.dismiss();
                        new AlertDialog.Builder(NewConnectionActivity.this)
                                .setMessage("Something went wrong. Please try again later.")
                                .setTitle("Oooopss...")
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

            @Override
            public void onResponse(Response response) throws IOException {

                // Dismissed before any branching, so the spinner goes away on every response path:
                // HTTP error, parse failure, or a handled response code.
                progressDialog.dismiss();

                // The error paths assign activity and runnable, and they are posted once at the
                // end. The parsed-response path posts its own runnable and returns.
                Activity activity;
                Runnable runnable;

                // Any status outside 2xx gets the generic error. The body is closed because this
                // path never reads it.
                if (!response.isSuccessful()) {
                    response.body().close();

                    activity = NewConnectionActivity.this;

                    runnable = new Runnable() {

                        @Override
                        public void run() {

                            new AlertDialog.Builder(NewConnectionActivity.this)
                                    .setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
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

                    };
                }
                else {

                    try {

                        // A body that is not a JSON object, or one with no "response" string,
                        // throws JSONException and falls to the generic error in the catch below.
                        final JSONObject result = new JSONObject(response.body().string());
                        final String responseCode = result.getString("response");

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                AlertDialog.Builder builder;
                                DialogInterface.OnClickListener listener;

                                // Codes are compared case-insensitively, so "z" and "Z" take the
                                // same branch. Any code not matched here falls to the generic
                                // error in the final else.
                                if (responseCode.equalsIgnoreCase("Z")) {

                                    new AlertDialog.Builder(NewConnectionActivity.this)
                                            .setMessage("Your request has been sent to our team for review and action.")
                                            .setTitle("Nice...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }

                                            })
                                            .show();

                                    // The fields are cleared only on this branch, after the
                                    // confirmation dialog is shown. A rejected request therefore
                                    // leaves the input in place for correction.
                                    addressField.setText("");
                                    contactField.setText("");
                                    dateField.setText("");
                                    preferredField.setText("");
                                }
                                else if (responseCode.equalsIgnoreCase("Y")) {

                                    // On "Y" the server names one field. For example, badFieldId
                                    // "3" with badFieldDescription "Invalid date" gives the
                                    // message "3 - Invalid date". If either key is missing, the
                                    // generic error dialog is shown instead.
                                    try {

                                        String badFieldDescription = result.getString("badFieldDescription");
                                        String badFieldId = result.getString("badFieldId");

                                        new AlertDialog.Builder(NewConnectionActivity.this)
                                                .setMessage(badFieldId + " - " + badFieldDescription)
                                                .setTitle("Hmmm...")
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
                                    catch (JSONException e) {

                                        builder = new AlertDialog.Builder(NewConnectionActivity.this)
                                                .setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Oooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false);

                                        listener = new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        };

                                        builder.setPositiveButton("Okay", listener)
                                                .show();

                                    }
                                }
                                else if (responseCode.equalsIgnoreCase("UNAVAILABLE")) {

                                    // "UNAVAILABLE" gets its own message but the same dismiss-only
                                    // button as the other errors.
                                    builder = new AlertDialog.Builder(NewConnectionActivity.this)
                                            .setMessage("This app this currenly unavailable. Please try again later.")
                                            .setTitle("Hmmm...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false);

                                    listener = new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    };

                                    builder.setPositiveButton("Okay", listener)
                                            .show();
                                }
                                else {

                                    builder = new AlertDialog.Builder(NewConnectionActivity.this)
                                            .setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false);

                                    listener = new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    };

                                    builder.setPositiveButton("Okay", listener)
                                            .show();
                                }

                            }

                        });

                        // Skips the shared post at the end. runnable is never assigned on this
                        // path, so falling through would break Java's definite-assignment rule.
                        return;

                    }
                    catch (JSONException e) {

                        activity = NewConnectionActivity.this;

                        runnable = new Runnable() {

                            @Override
                            public void run() {

                                new AlertDialog.Builder(NewConnectionActivity.this)
                                        .setMessage("Something went wrong. Please try again later.")
                                        .setTitle("Oooopss...")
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

                        };
                    }
                }

                // Reached only from the HTTP-error and JSON-error paths, and each of them sets
                // both variables first.
                activity.runOnUiThread(runnable);
            }

        });

    }

    /**
     * Must run after onCreate has looked up the four fields, because the handlers installed here
     * dereference them.
     */
    void setupListeners() {

        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Send goes ahead only when all four trimmed fields are non-empty. For example, an
                // address of "   " trims to "", so the toast appears and no request is made.
                if (addressField.getText().toString().trim().equalsIgnoreCase("")
                        || contactField.getText().toString().trim().equalsIgnoreCase("")
                        || dateField.getText().toString().trim().equalsIgnoreCase("")
                        || preferredField.getText().toString().trim().equalsIgnoreCase("")) {

                    Toast.makeText(NewConnectionActivity.this, "Please fill in all required fields", Toast.LENGTH_SHORT).show();
                }
                else {

                    hideKeyboard();

                    // The dialog is shown before submitRequest so that the callbacks always have
                    // one to dismiss.
                    progressDialog = new ProgressDialog(NewConnectionActivity.this);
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
            public void onClick(View v) {

                // now is both the picker's starting date and its minimum, so days before today
                // cannot be chosen.
                Calendar now = Calendar.getInstance();

                com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                        // Starts from the current instant and replaces only year, month and day,
                        // so the time of day stays as it was. monthOfYear is zero-based like
                        // Calendar.MONTH: picking 5 March passes 2 and needs no adjustment.
                        Calendar myCalendar = Calendar.getInstance();
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        long timeInMilliseconds = myCalendar.getTimeInMillis();

                        // The formatted text shown here is exactly what submitRequest later sends
                        // as the date parameter.
                        dateField.setText(ActivityThemeHelper.formatDate(timeInMilliseconds));
                    }

                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.setThemeDark(false);
                datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimary));
                datePickerDialog.setMinDate(now);

                datePickerDialog.show(getSupportFragmentManager(), "Datepickerdialog");

            }

        });

        // Touching the background hides the keyboard. Returning true consumes the event, so that
        // touch goes no further.
        findViewById(R.id.parentview).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                hideKeyboard();
                return true;
            }

        });

    }

    /**
     * Order matters here. The layout must be set before any findViewById, and the fields must be
     * found before setupListeners uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newconnection);
        setupToolbar();

        addressField = (TextInputEditText) findViewById(R.id.addressforsupply);
        contactField = (TextInputEditText) findViewById(R.id.contactphonenumber);
        dateField = (TextInputEditText) findViewById(R.id.daterequired);
        preferredField = (TextInputEditText) findViewById(R.id.preferredtime);

        setupListeners();
    }

    /**
     * Back hides the keyboard and finishes with the slide-out animation. The event is still passed
     * to super for every key, back included.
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
     * The Up arrow enabled in setupToolbar arrives as android.R.id.home and closes the screen the
     * same way back does. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
