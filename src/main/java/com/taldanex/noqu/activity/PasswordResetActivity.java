/*
 * Sends a password-reset request, with an email address and account number as query parameters, to
 * a fixed HTTPS endpoint. onCreate sets up the toolbar, finds the two fields and wires the
 * listeners. The continue button validates the fields, shows a modal spinner and calls
 * submitRequest. The OkHttp callback runs off the UI thread, dismisses the spinner and posts one
 * dialog per outcome. Only the "M" response closes the screen once its dialog is acknowledged.
 * Back, Up and a right swipe all close the screen with the same slide-out animation.
 */
package com.taldanex.noqu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

public class PasswordResetActivity extends AppCompatActivity {

    /**
     * Bound in onCreate. The values are trimmed both when validated and when sent.
     */
    TextInputEditText emailField;
    TextInputEditText accountField;

    /**
     * A new dialog is created on each valid continue press and dismissed by the callback that ends
     * that request. It is not cancelable, so the form stays blocked until then.
     */
    ProgressDialog progressDialog;

    /**
     * getCurrentFocus() returns null when no view has focus. The exception that follows is
     * swallowed, so this can be called from any handler.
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
     * Sets the title and Up arrow on the toolbar, and makes a right swipe on the scroll container
     * close the screen.
     */
    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.resetpassword));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);

        View containerView = findViewById(R.id.nested_scroll_view);

        containerView.setOnTouchListener(new ListTouchCallback(this) {

            @Override
            public void onSwipeRight() {

                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }

        });

    }

    /**
     * Must run only after progressDialog is showing, because each callback path dismisses it. No
     * stored preferences are read; the header value comes from the local token string.
     */
    private void submitRequest() {

        String token = "YOUR_API_TOKEN";

        // A new client is built for each call, with 30-second connect and read limits. A timeout
        // ends in onFailure. MODERN_TLS is tried before COMPATIBLE_TLS.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        HttpUrl.Builder url = HttpUrl.parse("https://apps.service.example:18082/v10/forgotpassword.php").newBuilder();

        url.addQueryParameter("email", emailField.getText().toString().trim());
        url.addQueryParameter("accountnumber", accountField.getText().toString().trim());

        String myURL = url.build().toString();

        // With no method or body set, OkHttp sends a GET carrying both fields in the query string.
        Request request = new Request.Builder()
                .header("token", token)
                .url(myURL)
                .build();

        // The callbacks run on an OkHttp worker thread, so every dialog is posted through
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException throwable) {

                // Connection errors and timeouts come here. The spinner is dismissed and the
                // generic error is shown on the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        progressDialog.dismiss();
                        new AlertDialog.Builder(PasswordResetActivity.this)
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

                // Dismissed before branching, so the spinner closes on every response path.
                progressDialog.dismiss();

                Runnable runnable;

                // A status outside 2xx skips parsing. The unread body is closed and the generic
                // error is queued.
                if (!response.isSuccessful()) {
                    response.body().close();

                    runnable = new Runnable() {

                        @Override
                        public void run() {

                            new AlertDialog.Builder(PasswordResetActivity.this)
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

                        // A read failure or a body with no "response" string throws, and the catch
                        // below shows the generic error.
                        JSONObject json = new JSONObject(response.body().string());
                        final String code = json.getString("response");

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // Every branch assigns both builder and listener, and one call at
                                // the end shows the dialog. A new code branch must set both, or
                                // the final read will not compile.
                                AlertDialog.Builder builder;
                                DialogInterface.OnClickListener listener;

                                // Codes are compared case-insensitively. On "M" the button
                                // finishes the activity instead of just closing the dialog. The
                                // dialog is not cancelable, so tapping Okay is the only way out
                                // and the screen always closes after it.
                                if (code.equalsIgnoreCase("M")) {

                                    builder = new AlertDialog.Builder(PasswordResetActivity.this)
                                            .setMessage("Vinaka - we've sent you an email. Please check your email and follow the instructions.")
                                            .setTitle("Nice...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false);

                                    listener = new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            finish();
                                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                        }
                                    };

                                }
                                else if (code.equalsIgnoreCase("N")) {

                                    // On "N" the button only closes the dialog, leaving the
                                    // entered values in place for another try.
                                    builder = new AlertDialog.Builder(PasswordResetActivity.this)
                                            .setMessage("These details do not match our records - please try again.")
                                            .setTitle("Hmmm...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false);

                                    listener = new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    };

                                }
                                else if (code.equalsIgnoreCase("UNAVAILABLE")) {

                                    builder = new AlertDialog.Builder(PasswordResetActivity.this)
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
                                }
                                else {

                                    builder = new AlertDialog.Builder(PasswordResetActivity.this)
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
                                }

                                builder.setPositiveButton("Okay", listener)
                                        .show();
                            }

                        });

                        // Skips the shared post at the end. runnable is never assigned on this
                        // path, so falling through is not allowed.
                        return;

                    }
                    catch (JSONException | IOException e) {

                        // A bad JSON body and a failure while reading the body both end here with
                        // the same generic error.
                        runnable = new Runnable() {

                            @Override
                            public void run() {

                                new AlertDialog.Builder(PasswordResetActivity.this)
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

                // Reached only from the HTTP-error path and the catch path, and each of them
                // assigns runnable first.
                runOnUiThread(runnable);
            }

        });

    }

    /**
     * Must run after onCreate finds both fields, because the click handler reads them.
     */
    void setupListeners() {

        findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both trimmed values must be non-empty. For example, an account number of " "
                // trims to "", so the toast appears and nothing is sent.
                if (emailField.getText().toString().trim().equalsIgnoreCase("")
                        || accountField.getText().toString().trim().equalsIgnoreCase("")) {

                    Toast.makeText(PasswordResetActivity.this, "Please fill in all fields", Toast.LENGTH_SHORT).show();
                }
                else {

                    hideKeyboard();

                    // The dialog is shown before submitRequest so that every callback finds one to
                    // dismiss.
                    progressDialog = new ProgressDialog(PasswordResetActivity.this);
                    progressDialog.setMessage("Processing ...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    submitRequest();
                }
            }

        });

        // Touching the background hides the keyboard. Returning true consumes the touch.
        findViewById(R.id.parentview).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                hideKeyboard();
                return true;
            }

        });

    }

    /**
     * The layout must be set before the field lookups, and the lookups must come before
     * setupListeners dereferences the fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);
        setupToolbar();

        emailField = findViewById(R.id.emailaddress);
        accountField = findViewById(R.id.accountnumber);

        setupListeners();
    }

    /**
     * Back hides the keyboard and finishes with the slide-out animation. The event is still passed
     * to super afterwards.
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
     * The Up arrow enabled in setupToolbar arrives as android.R.id.home and closes the screen like
     * back. Other items get default handling.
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
