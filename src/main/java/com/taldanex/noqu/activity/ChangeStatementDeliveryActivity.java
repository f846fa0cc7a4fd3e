/*
 * Shows the statement delivery channels for the active account as radio buttons and lets the user
 * send a new choice. onPostCreate shows a loading dialog and calls loadDeliveryStatus. That method
 * sends the stored email, device id, account identifier and token, then reads a JSON array whose
 * first element carries STATUS. SUCCESS fills deliveryMethodsGroup and channelIdentifiers, EXPIRED
 * clears all preferences and opens LoginActivity, and every other outcome shows an alert whose
 * Okay closes the screen. The save button maps the checked button's id back into
 * channelIdentifiers and calls changeDeliveryMethod, whose reply goes to
 * ChangeStatementDeliveryCallback. progressDialog is shared: each request path creates a new one
 * before sending, and every result path in loadDeliveryStatus dismisses it.
 */
package com.taldanex.noqu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActivityThemeHelper;
import app.core.ListTouchCallback;

/**
 * setSupportActionBar and getSupportActionBar() used in setupToolbar are not declared here and so come from AppCompatActivity or its ancestors.
 */
public class ChangeStatementDeliveryActivity extends AppCompatActivity {

    /**
     * Shows the description of the channel whose identifier matches the account's current one; it
     * is set only while a SUCCESS response is handled.
     */
    TextView currentBillingView;
    /**
     * Receives one RadioButton per channel, and each button's id equals its index in
     * channelIdentifiers.
     */
    RadioGroup deliveryMethodsGroup;
    /**
     * Channel identifiers in response order, where index i belongs to the button with id i; null
     * until a SUCCESS response with at least one channel arrives.
     */
    String[] channelIdentifiers;
    /**
     * Shared by loading and saving: onPostCreate and the save click each assign a new dialog
     * before sending, and the result paths dismiss whatever this field holds, so it must be set
     * before a request starts.
     */
    ProgressDialog progressDialog;
    /**
     * Read from R.bool.isTablet in onPostCreate before loading starts, so buttons get 22sp text on
     * tablets and 14sp otherwise; stays false if the resource lookup throws.
     */
    boolean isTablet = false;

    /**
     * Hides the soft keyboard for the focused view; when nothing has focus, getCurrentFocus
     * returns null and the resulting exception is swallowed, so callers need no check.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Fetches the account's delivery channels and builds the radio buttons. Missing preferences
     * become empty strings and are still sent. The reply is handled later in the Callback anonymous
     * class, and all view and dialog work there is posted with runOnUiThread so it runs on the
     * main thread.
     */
    private void loadDeliveryStatus() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String email = preferences.getString("EMAILADDRESS", "");
        final String deviceid = preferences.getString("DEVICEID", "");
        final String accountidentifier = preferences.getString("ACTIVEACCESSIBLEACCOUNTS", "");
        final String token = preferences.getString("token", "");

        // These client settings (two 30-second values and the MODERN_TLS, COMPATIBLE_TLS list) are repeated in
        // changeDeliveryMethod; the two requests are set up the same way.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        // The three stored values are appended as query parameters on the builder from HttpUrl.parse.
        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://apps.example:18082/v10/accountdelivery.php").newBuilder();
        urlBuilder.addQueryParameter("email", email);
        urlBuilder.addQueryParameter("deviceid", deviceid);
        urlBuilder.addQueryParameter("accountidentifier", accountidentifier);

        // The finished URL string goes to url, and the stored token is attached under the name
        // "token" through header before build builds the request.
        String requestUrl = urlBuilder.build().toString();
        Request request = new Request.Builder().header("token", token)
                .url(requestUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // onFailure receives an IOException; it dismisses the loading dialog and shows a
                // non-cancelable alert whose Okay closes the screen with the slide-out animation.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(ChangeStatementDeliveryActivity.this)
                                .setMessage("Something went wrong. Please try again later.")
                                .setTitle("Oooopss...")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false).setPositiveButton("Okay",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        ChangeStatementDeliveryActivity.this.finish();
                                        ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // When isSuccessful() is false the body is never parsed; the same closing alert is shown and
                // the method returns early.
                if (!response.isSuccessful()) {
                    response.body().close();
                    ChangeStatementDeliveryActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(ChangeStatementDeliveryActivity.this)
                                    .setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false).setPositiveButton("Okay",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            ChangeStatementDeliveryActivity.this.finish();
                                            ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                        }
                                    }).show();
                        }
                    });
                    return;
                }

                try {
                    // Malformed text, a missing element 0 or a missing STATUS, and an IOException
                    // while reading the body, lead to the alert below.
                    String rspBody = response.body().string();
                    JSONArray ja = new JSONArray(rspBody);
                    // Element 0 carries STATUS, and for SUCCESS element 1 carries
                    // accountIdentifier and the Channel array. For example, an account identifier
                    // of B with channels A and B yields two buttons with ids 0 and 1, and id 1 is
                    // checked.
                    final String status = ja.getJSONObject(0).getString("STATUS");

                    ChangeStatementDeliveryActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Status comparisons ignore case; any value other than EXPIRED,
                            // UNAVAILABLE, ERROR or SUCCESS falls to the final else and gets the
                            // generic closing alert.
                            if (status.equalsIgnoreCase("EXPIRED")) {
                                Toast.makeText(ChangeStatementDeliveryActivity.this, "Please login again", Toast.LENGTH_LONG).show();

                                // When ALERTS is true, FirebaseMessaging is called with "alerts"
                                // and FirebaseInstanceId is called before preferences are cleared,
                                // because ALERTS is gone afterwards; an IOException there is
                                // ignored so the logout still goes ahead.
                                if (preferences.getBoolean("ALERTS", false)) {
                                    try {
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                                        FirebaseInstanceId.getInstance().deleteInstanceId();
                                    } catch (IOException ex) {
                                    }
                                }

                                // Nuke login info
                                SharedPreferences.Editor editor = preferences.edit();
                                // clear removes every key in the default preferences, including
                                // ALERTS and token, not only the login fields; apply writes the
                                // change asynchronously.
                                editor.clear();
                                editor.apply();

                                // The dialog is dismissed before LoginActivity starts and this
                                // activity finishes, so no dialog stays open on the closing
                                // screen.
                                progressDialog.dismiss();
                                startActivity(new Intent(ChangeStatementDeliveryActivity.this, LoginActivity.class));
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                finish();
                            } else {
                                // UNAVAILABLE and ERROR both get the generic alert, and its Okay
                                // closes the screen.
                                if (status.equalsIgnoreCase("UNAVAILABLE")) {
                                    progressDialog.dismiss();
                                    new AlertDialog.Builder(ChangeStatementDeliveryActivity.this)
                                            .setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false).setPositiveButton("Okay",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,int id) {
                                                    ChangeStatementDeliveryActivity.this.finish();
                                                    ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                }
                                            }).show();
                                } else if (status.equalsIgnoreCase("ERROR")) {
                                    progressDialog.dismiss();
                                    new AlertDialog.Builder(ChangeStatementDeliveryActivity.this)
                                            .setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false).setPositiveButton("Okay",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,int id) {
                                                    ChangeStatementDeliveryActivity.this.finish();
                                                    ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                }
                                            }).show();
                                } else if (status.equalsIgnoreCase("SUCCESS")) {
                                    // Element 1 is parsed here, on the UI thread, so its
                                    // JSONException is caught by this inner handler rather than by
                                    // the outer one; any other exception gets the same alert.
                                    try {
                                        JSONObject jo = ja.getJSONObject(1);

                                        String accountIdentifier = jo.getString("accountIdentifier");
                                        JSONArray channels = jo.getJSONArray("Channel");

                                        if (channels.length() > 0) {
                                            channelIdentifiers = null;
                                            channelIdentifiers = new String[channels.length()];

                                            // One LayoutParams instance is shared by every button;
                                            // the margins are in pixels, 5 above and 25 below each
                                            // button.
                                            RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                                            radioParams.setMargins(0, 5, 0, 25);

                                            // Each channel object must have channelIdentifier and
                                            // channelDescription; if a key is missing, a
                                            // JSONException stops the loop partway, and the
                                            // buttons already added stay in the group.
                                            for (int counter=0; counter<channels.length(); counter++) {
                                                JSONObject channel = channels.getJSONObject(counter);

                                                final String channelIdentifier = channel.getString("channelIdentifier");
                                                final String channelDescription = channel.getString("channelDescription");

                                                // Text colour and button tint both come from
                                                // R.color.white for every button.
                                                RadioButton deliverButton = new RadioButton(ChangeStatementDeliveryActivity.this);
                                                deliverButton.setTextColor(ChangeStatementDeliveryActivity.this.getResources().getColor(R.color.white));
                                                deliverButton.setButtonTintList(ColorStateList.valueOf(ChangeStatementDeliveryActivity.this.getResources().getColor(R.color.white)));
                                                deliverButton.setText(channelDescription);

                                                if (isTablet) {
                                                    deliverButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
                                                } else {
                                                    deliverButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                                                }

                                                deliverButton.setLayoutParams(radioParams);
                                                // The button id is the index into channelIdentifiers
                                                deliverButton.setId(counter);

                                                // The match ignores case; if several channels match,
                                                // each one rewrites the label, so the text ends up
                                                // as the last match's description.
                                                if (accountIdentifier.equalsIgnoreCase(channelIdentifier)) {
                                                    deliverButton.setChecked(true);
                                                    currentBillingView.setText(channelDescription);
                                                }

                                                // Stored at the same index as the button id, so the
                                                // save click can look it up directly from
                                                // getCheckedRadioButtonId.
                                                channelIdentifiers[counter] = channelIdentifier;

                                                deliveryMethodsGroup.addView(deliverButton);
                                            }
                                            // The loading dialog is dismissed only after all
                                            // buttons are added, and this is the one outcome that
                                            // leaves the screen open for a choice.
                                            progressDialog.dismiss();
                                        } else {
                                            // An empty Channel array is treated as an error: a
                                            // specific message is shown, and Okay closes the
                                            // screen.
                                            progressDialog.dismiss();
                                            new AlertDialog.Builder(ChangeStatementDeliveryActivity.this)
                                                    .setMessage("No Statement Delivery methods found for this account.")
                                                    .setTitle("Oooopss...")
                                                    .setIcon(R.mipmap.ic_launcher)
                                                    .setCancelable(false).setPositiveButton("Okay",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,int id) {
                                                            ChangeStatementDeliveryActivity.this.finish();
                                                            ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                        }
                                                    }).show();
                                        }
                                    } catch (JSONException ex) {
                                        progressDialog.dismiss();
                                        new AlertDialog.Builder(ChangeStatementDeliveryActivity.this)
                                                .setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Oooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false).setPositiveButton("Okay",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,int id) {
                                                        ChangeStatementDeliveryActivity.this.finish();
                                                        ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                    }
                                                }).show();
                                    } catch (Exception ex) {
                                        progressDialog.dismiss();
                                        new AlertDialog.Builder(ChangeStatementDeliveryActivity.this)
                                                .setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Oooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false).setPositiveButton("Okay",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,int id) {
                                                        ChangeStatementDeliveryActivity.this.finish();
                                                        ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                    }
                                                }).show();
                                    }
                                } else {
                                    progressDialog.dismiss();
                                    new AlertDialog.Builder(ChangeStatementDeliveryActivity.this)
                                            .setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false).setPositiveButton("Okay",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,int id) {
                                                    ChangeStatementDeliveryActivity.this.finish();
                                                    ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                }
                                            }).show();
                                }
                            }
                        }
                    });
                } catch (JSONException | IOException ex) {
                    // Reached when the text is not a JSON array, element 0 has no STATUS or the
                    // body could not be read; like the other outcomes, the alert is posted to the
                    // UI thread.
                    ChangeStatementDeliveryActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(ChangeStatementDeliveryActivity.this)
                                    .setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false).setPositiveButton("Okay",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            ChangeStatementDeliveryActivity.this.finish();
                                            ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                        }
                                    }).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Passes the toolbar to setSupportActionBar, sets the title string through getSupportActionBar() and applies ActivityThemeHelper's
     * status bar colour. A right swipe on nested_scroll_view then closes the screen the same way
     * as back and home.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.changestatementdelivery));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);

        View view = ChangeStatementDeliveryActivity.this.findViewById(R.id.nested_scroll_view);
        view.setOnTouchListener(new ListTouchCallback(ChangeStatementDeliveryActivity.this) {
            @Override
            public void onSwipeRight() {
                hideKeyboard();
                ChangeStatementDeliveryActivity.this.finish();
                ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });
    }

    /**
     * Sends the chosen channel with the same stored email, device id, account identifier and token
     * that loadDeliveryStatus uses. setupSaveButton shows a fresh progressDialog before calling
     * this. The reply goes to ChangeStatementDeliveryCallback together with this activity, the
     * chosen description and the preferences.
     */
    private void changeDeliveryMethod(String channelIdentifier, String selectedChannelDesc) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String email = preferences.getString("EMAILADDRESS", "");
        final String deviceid = preferences.getString("DEVICEID", "");
        final String accountidentifier = preferences.getString("ACTIVEACCESSIBLEACCOUNTS", "");
        final String token = preferences.getString("token", "");

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://apps.example:18082/v10/changeaccountdelivery.php").newBuilder();
        urlBuilder.addQueryParameter("email", email);
        urlBuilder.addQueryParameter("deviceid", deviceid);
        urlBuilder.addQueryParameter("accountidentifier", accountidentifier);
        // This parameter is the only one not sent by loadDeliveryStatus: it is the identifier
        // picked from channelIdentifiers.
        urlBuilder.addQueryParameter("channelIdentifier", channelIdentifier);

        String requestUrl = urlBuilder.build().toString();
        Request request = new Request.Builder().header("token", token)
                .url(requestUrl)
                .build();

        client.newCall(request)
            .enqueue(new ChangeStatementDeliveryCallback(ChangeStatementDeliveryActivity.this, selectedChannelDesc, preferences));
    }

    /**
     * Wires btnSaveChanges to read the checked button id, which is its index in
     * channelIdentifiers, and to start changeDeliveryMethod under a new progress dialog.
     */
    void setupSaveButton() {
        findViewById(R.id.btnSaveChanges).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                int selectedId = deliveryMethodsGroup.getCheckedRadioButtonId();

                // -1 means no button is checked; the prompt's Okay closes the screen rather than
                // returning to the choices.
                if (selectedId == -1) {
                    new AlertDialog.Builder(ChangeStatementDeliveryActivity.this)
                            .setMessage("Please select a Delivery mehtod.")
                            .setTitle("Hmmm...")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false).setPositiveButton("Okay",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    ChangeStatementDeliveryActivity.this.finish();
                                    ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                }
                            }).show();
                } else {
                    try {
                        RadioButton channelSelected = findViewById(selectedId);

                        progressDialog = null;

                        // progressDialog is replaced before the request, so any later dismiss
                        // through this field targets the saving dialog rather than the one used
                        // for loading.
                        progressDialog = new ProgressDialog(ChangeStatementDeliveryActivity.this);
                        progressDialog.setMessage("Processing ...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // Button id equals array index: picking the second channel gives id 1 and
                        // sends channelIdentifiers[1], with the button's visible text passed as
                        // the description.
                        changeDeliveryMethod(channelIdentifiers[selectedId], channelSelected.getText().toString());
                    } catch (Exception ex) {
                        // Any exception while looking up the button or setting up the request
                        // shows the generic alert, and its Okay closes the screen.
                        new AlertDialog.Builder(ChangeStatementDeliveryActivity.this)
                                .setMessage("Something went wrong. Please try again later.")
                                .setTitle("Oooopss...")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false).setPositiveButton("Okay",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        ChangeStatementDeliveryActivity.this.finish();
                                        ChangeStatementDeliveryActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    }
                                }).show();
                    }
                }
            }
        });
    }

    /**
     * Order matters: the layout must be set before setupToolbar and the findViewById calls, and
     * both view fields are assigned here before onPostCreate starts the load whose callback writes
     * to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_changestatementdelivery);

        setupToolbar();

        currentBillingView = findViewById(R.id.currentbilling);

        deliveryMethodsGroup = findViewById(R.id.deliverymethods);

        setupSaveButton();
    }

    /**
     * Back hides the keyboard and finishes with the slide-out animation, then still passes the
     * event to super and returns super's result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.hideKeyboard();
            this.finish();
            this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The home item closes the screen with the same animation as back and returns true; all other
     * items go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                this.finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs after onCreate, so the views already exist. It reads isTablet before any button is
     * built, then shows a non-cancelable loading dialog before loadDeliveryStatus, so the
     * callbacks always have a dialog to dismiss.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        hideKeyboard();

        try {
            isTablet = getResources().getBoolean(R.bool.isTablet);
        } catch (Exception ex) {
        }

        progressDialog = null;

        progressDialog = new ProgressDialog(ChangeStatementDeliveryActivity.this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        loadDeliveryStatus();
    }
}
