/*
 * Sends a new alias for the active account. The reply is form style: Z means the request was
 * accepted (the backend records it as a service request of type PORTAL|ACCOUNTALIAS), Y means it
 * was refused and carries badFieldDescription, UNAVAILABLE and EXPIRED are handled as on the
 * sibling screens. Back, Up and a right swipe close the screen.
 */
package com.taldanex.noqu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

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

import app.core.ActivityThemeHelper;
import app.core.ListTouchCallback;

/**
 * All request data except the alias comes from the default shared preferences written by
 * LoginActivity.saveSession, so this screen only works after a successful sign-in.
 */
public class ChangeAccountAliasActivity extends AppCompatActivity {

    TextInputEditText aliasField;
    /**
     * Created afresh by the Save button before each submitAlias call and dismissed by whichever
     * network callback runs, so submitAlias must never be called before the button has set it.
     */
    ProgressDialog progressDialog;

    /**
     * getCurrentFocus() returns null when no view has focus; the resulting NullPointerException is
     * swallowed, so the method then simply does nothing.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    /**
     * The keyboard is hidden before finish so it does not stay open over the previous screen; the
     * slide-out-right animation matches the right swipe that can also trigger this.
     */
    private void close() {
        hideKeyboard();
        finish();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    /**
     * Must run on the UI thread, which is why every call from the network callbacks is wrapped in
     * runOnUiThread. The dialog cannot be cancelled by tapping outside it, so the user has to
     * press Okay.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(title)
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Sends the request asynchronously with enqueue; OkHttp then calls onFailure or onResponse on
     * a background thread, and each of them posts its UI work back with runOnUiThread.
     */
    private void submitAlias() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        OkHttpClient client = new OkHttpClient();
        // A connect or read that takes longer than 30 seconds ends in onFailure and the generic
        // error alert.
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        // Specs are tried in the order given, so the client can fall back to COMPATIBLE_TLS when
        // the server cannot negotiate MODERN_TLS.
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        HttpUrl.Builder url = HttpUrl.parse("https://apps.provider.example:18082/v10/accountalias.php").newBuilder();
        // Any preference that is missing is sent as an empty string rather than left out.
        url.addQueryParameter("email", prefs.getString("EMAILADDRESS", ""));
        url.addQueryParameter("deviceid", prefs.getString("DEVICEID", ""));
        url.addQueryParameter("accountidentifier", prefs.getString("ACTIVEACCESSIBLEACCOUNTS", ""));
        // Only surrounding spaces are trimmed; the button does no check, so an empty alias is
        // still sent.
        url.addQueryParameter("alias", aliasField.getText().toString().trim());

        Request request = new Request.Builder().header("token", prefs.getString("token", ""))
                .url(url.build().toString())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Reached on network errors and timeouts, with no reply to inspect.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        showAlert("Oooopss...", "Something went wrong. Please try again later.");
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                // Starts as an empty string so that a non-2xx reply or a body that is not valid
                // JSON matches none of the known codes and falls to the generic error branch.
                String code = "";
                String description = null;
                if (response.isSuccessful()) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        code = json.getString("response");
                        // The null fallback keeps description null when the key is absent, so a Y
                        // reply without badFieldDescription also ends in the generic error branch.
                        description = json.optString("badFieldDescription", null);
                    } catch (JSONException ex) {
                    }
                } else {
                    // The body is unread on this path, so it is closed here to release the
                    // connection.
                    response.body().close();
                }
                // Copied into final locals so the Runnable below can read them.
                final String result = code;
                final String badFieldDescription = description;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Matching ignores case, so "z" and "Z" are both treated as accepted.
                        if (result.equalsIgnoreCase("Z")) {
                            showAlert("Nice...", "Your request has been sent to our team for review and action.");
                            // Clearing the field after acceptance leaves nothing to resubmit by
                            // accident.
                            aliasField.setText("");
                        } else if (result.equalsIgnoreCase("Y") && badFieldDescription != null) {
                            showAlert("Hmmm...", badFieldDescription);
                        } else if (result.equalsIgnoreCase("UNAVAILABLE")) {
                            showAlert("Hmmm...", "This app this currenly unavailable. Please try again later.");
                        } else if (result.equalsIgnoreCase("EXPIRED")) {
                            Toast.makeText(ChangeAccountAliasActivity.this, "Please login again", Toast.LENGTH_LONG).show();
                            // Only a device that turned ALERTS on was subscribed to the topic; an
                            // IOException while deleting the instance id is ignored so the logout
                            // still completes.
                            if (prefs.getBoolean("ALERTS", false)) {
                                try {
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                                    FirebaseInstanceId.getInstance().deleteInstanceId();
                                } catch (IOException ex) {
                                }
                            }
                            // Clearing every preference removes LOGIN and the token, so
                            // LoginActivity shows its sign-in form instead of forwarding to
                            // HomeActivity.
                            prefs.edit().clear().apply();
                            startActivity(new Intent(ChangeAccountAliasActivity.this, LoginActivity.class));
                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            finish();
                        } else {
                            showAlert("Oooopss...", "Something went wrong. Please try again later.");
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changeaccountalias);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.changeaccountalias));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActivityThemeHelper.applyStatusBarColor(this);

        // A right swipe anywhere over the scroll view leaves the screen the same way as Back and
        // Up.
        findViewById(R.id.nested_scroll_view).setOnTouchListener(new ListTouchCallback(this) {
            @Override
            public void onSwipeRight() {
                close();
            }
        });

        aliasField = findViewById(R.id.alias);

        findViewById(R.id.btnSaveChanges).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // A new non-cancellable dialog per click keeps the user from pressing Save again
                // while a request is still running.
                progressDialog = new ProgressDialog(ChangeAccountAliasActivity.this);
                progressDialog.setMessage("Processing ...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                submitAlias();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the slide animation, and the key event is then still passed
        // on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow turned on in onCreate; returning true marks the item
        // as handled.
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
