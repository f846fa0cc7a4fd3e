/*
 * Shows one service request, chosen by a reference number passed in the launching intent, by
 * fetching its details from a remote endpoint and filling a fixed header plus a list of
 * label/value rows built at run time. onCreate binds the views and stores the reference number;
 * onPostCreate shows a blocking spinner and starts the fetch, so the number must be set before the
 * fetch begins. The HTTP call runs asynchronously and hops back to the UI thread to render. Its
 * reply is a JSON array whose first element carries a status word and, on success, whose second
 * element carries the details. Every failure path ends in the same non-cancelable alert that
 * closes the screen, except an expired session, which wipes stored preferences and sends the user
 * to LoginActivity.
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
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActivityThemeHelper;

public class RequestDetailsActivity extends AppCompatActivity
{
    /**
     * Bound once in onCreate from the layout and written only in the SUCCESS branch of the fetch;
     * until then they show whatever the layout defines.
     */
    TextView requestTypeView, referenceNumberView, statusView, dateRaisedView, timeRaisedView, dateCompletedLabel, dateCompletedView, timeCompletedView;

    /**
     * Receives two TextViews per detail field, or a single placeholder row when the field list
     * cannot be read.
     */
    LinearLayout requestDetailsContainer;

    /**
     * Created and shown in onPostCreate before the fetch starts; each runnable the fetch posts to
     * the UI thread dismisses it, so it must exist before loadRequestDetails runs.
     */
    ProgressDialog progressDialog;

    /**
     * An empty string means no usable reference number arrived; onPostCreate uses that to skip
     * loading entirely.
     */
    String referenceNumber = "";

    /**
     * Read from a boolean resource in onCreate and left false if the resource lookup throws; it
     * only picks larger text sizes for the dynamic rows.
     */
    boolean isTablet = false;

    /**
     * Dismisses the soft keyboard for whichever view has focus; if nothing has focus,
     * getCurrentFocus returns null and the resulting exception is swallowed, so callers can invoke
     * it unconditionally.
     */
    private void hideKeyboard()
    {
        try
        {
            InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            in.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Builds an authenticated GET for the current reference number and renders the reply; relies
     * on progressDialog already showing and on the header views being bound.
     */
    private void loadRequestDetails()
    {
        // Credentials come from default shared preferences; missing keys fall back to empty
        // strings and are still sent, leaving the server to reject them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final String email = prefs.getString("EMAILADDRESS", "");
        final String deviceId = prefs.getString("DEVICEID", "");
        final String token = prefs.getString("token", "");

        final OkHttpClient client = new OkHttpClient();
        // Both connect and read are capped at 30 seconds; a timeout surfaces as an IOException in
        // onFailure.
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);

        // CLEARTEXT is not in this list, so only TLS connections are permitted by this client.
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        final HttpUrl.Builder builder = HttpUrl.parse("https://apps.portal.example:18082/v10/requestdetail.php").newBuilder();
        // addQueryParameter percent-encodes each value, so an email containing characters such as
        // '+' or '@' reaches the server intact.
        builder.addQueryParameter("email", email);
        builder.addQueryParameter("deviceid", deviceId);
        builder.addQueryParameter("referenceNumber", referenceNumber);

        HttpUrl requestUrl = builder.build();
        String url = requestUrl.toString();

        // The session token travels as a request header named "token" rather than in the query
        // string.
        Request request = new Request.Builder().header("token", token).url(url).build();

        // enqueue returns at once and runs the callbacks on an OkHttp worker thread, which is why
        // every UI change below is wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Request request, final IOException e)
            {
                RequestDetailsActivity.this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        progressDialog.dismiss();

                        new AlertDialog.Builder(RequestDetailsActivity.this).setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...").setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                finish();
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                // isSuccessful is true only for 2xx codes; any other code is treated like a
                // network failure and the reply is ignored.
                if (!response.isSuccessful())
                {
                    // The unread body is closed so its connection is released before the alert is
                    // posted.
                    response.body().close();
                    RequestDetailsActivity.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            progressDialog.dismiss();

                            new AlertDialog.Builder(RequestDetailsActivity.this).setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...").setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    finish();
                                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                }
                            }).show();
                        }
                    });
                }
                else
                {
                    try
                    {
                        // string() reads the whole body into memory; it can only be consumed once,
                        // so it is kept in a local.
                        String responseData = response.body().string();

                        // The reply must be a top-level JSON array; an object or malformed text
                        // throws JSONException, handled by the outer catch.
                        final JSONArray jArray = new JSONArray(responseData);

                        // Element 0 must exist and carry STATUS; an empty array or a missing key
                        // also lands in the outer JSONException handler.
                        String resultStatus = jArray.getJSONObject(0).getString("STATUS");

                        RequestDetailsActivity.this.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                // Comparison ignores case, so "expired" and "EXPIRED" both force a
                                // logout.
                                if (resultStatus.equalsIgnoreCase("EXPIRED"))
                                {
                                    Toast.makeText(RequestDetailsActivity.this, "Please login again", Toast.LENGTH_LONG).show();

                                    // Topic cleanup is attempted only when the user had opted into
                                    // alerts, as recorded under the ALERTS key.
                                    boolean receiveAlerts = prefs.getBoolean("ALERTS", false);

                                    if (receiveAlerts)
                                    {
                                        try
                                        {
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");

                                            // deleteInstanceId can throw IOException; it is
                                            // ignored so the logout still completes.
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        }
                                        catch (IOException ex)
                                        {
                                        }
                                    }

                                    SharedPreferences.Editor editor = prefs.edit();
                                    // clear removes every key in default preferences, including
                                    // email, device id, token and the ALERTS flag, not just the
                                    // session token.
                                    editor.clear();
                                    editor.apply();

                                    progressDialog.dismiss();

                                    // LoginActivity is started before finish so the user lands on
                                    // the login screen instead of returning to a previous
                                    // activity.
                                    startActivity(new Intent(RequestDetailsActivity.this, LoginActivity.class));
                                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    finish();
                                }
                                else if (resultStatus.equalsIgnoreCase("UNAVAILABLE"))
                                {
                                    progressDialog.dismiss();

                                    new AlertDialog.Builder(RequestDetailsActivity.this).setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...").setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            finish();
                                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                        }
                                    }).show();
                                }
                                else if (resultStatus.equalsIgnoreCase("ERROR"))
                                {
                                    progressDialog.dismiss();

                                    new AlertDialog.Builder(RequestDetailsActivity.this).setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...").setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            finish();
                                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                        }
                                    }).show();
                                }
                                else if (resultStatus.equalsIgnoreCase("SUCCESS"))
                                {
                                    // Any JSONException in this block comes from the detail object
                                    // itself; it is caught separately from the outer status
                                    // parsing.
                                    try
                                    {
                                        // On SUCCESS the details sit at index 1; a reply with only
                                        // the status element throws here and shows the alert.
                                        JSONObject detailsObject = jArray.getJSONObject(1);

                                        // All seven header values are read before any view is
                                        // touched, so a missing key leaves the header unchanged
                                        // and only the alert appears.
                                        String serviceOrderType = detailsObject.getString("serviceOrderType");

                                        String timeRaisedDate = detailsObject.getString("timeRaisedDate");

                                        String timeRaisedTime = detailsObject.getString("timeRaisedTime");

                                        String status = detailsObject.getString("status");

                                        String state = detailsObject.getString("state");

                                        String timeOfLastStatusChangeDate = detailsObject.getString("timeOfLastStatusChangeDate");

                                        String timeOfLastStatusChangeTime = detailsObject.getString("timeOfLastStatusChangeTime");

                                        // Maps the server's type code to a label without regard to
                                        // case; for example "portal|join" becomes "Join Request",
                                        // and any code not listed, including an empty one, falls
                                        // through to "Report".
                                        if (serviceOrderType.equalsIgnoreCase("PORTAL|ACCOUNTALIAS"))
                                        {
                                            requestTypeView.setText("Change Account Alias");
                                        }
                                        else if (serviceOrderType.equalsIgnoreCase("PORTAL|ACCOUNTENQUIRY"))
                                        {
                                            requestTypeView.setText("Account Enquiry");
                                        }
                                        else if (serviceOrderType.equalsIgnoreCase("PORTAL|ACCOUNTREPORT"))
                                        {
                                            requestTypeView.setText("Request Reports");
                                        }
                                        else if (serviceOrderType.equalsIgnoreCase("PORTAL|SURVEY"))
                                        {
                                            requestTypeView.setText("Account Survey");
                                        }
                                        else if (serviceOrderType.equalsIgnoreCase("PORTAL|ACCOUNTNEWPROP"))
                                        {
                                            requestTypeView.setText("New Connection");
                                        }
                                        else if (serviceOrderType.equalsIgnoreCase("PORTAL|ACCOUNTMOVE"))
                                        {
                                            requestTypeView.setText("New Property");
                                        }
                                        else if (serviceOrderType.equalsIgnoreCase("PORTAL|ELEC1READ"))
                                        {
                                            requestTypeView.setText("Electricity Reading");
                                        }
                                        else if (serviceOrderType.equalsIgnoreCase("PORTAL|ENQUIRY"))
                                        {
                                            requestTypeView.setText("General Enquiry");
                                        }
                                        else if (serviceOrderType.equalsIgnoreCase("PORTAL|JOIN"))
                                        {
                                            requestTypeView.setText("Join Request");
                                        }
                                        else
                                        {
                                            requestTypeView.setText("Report");
                                        }

                                        // The header shows the number sent in the request, not one
                                        // echoed by the server.
                                        referenceNumberView.setText("Ref # " + referenceNumber);

                                        statusView.setText(status);

                                        dateRaisedView.setText(timeRaisedDate);

                                        timeRaisedView.setText(timeRaisedTime);

                                        // A state of exactly "0" labels the second timestamp as a
                                        // last update; any other value, such as "1", labels it as
                                        // the completion date, and the same two timestamp fields
                                        // fill it either way.
                                        if (state.equalsIgnoreCase("0"))
                                        {
                                            dateCompletedLabel.setText("LAST UPDATE");
                                        }
                                        else
                                        {
                                            dateCompletedLabel.setText("DATE COMPLETED");
                                        }

                                        dateCompletedView.setText(timeOfLastStatusChangeDate);

                                        timeCompletedView.setText(timeOfLastStatusChangeTime);

                                        // These two parameter objects are shared by every dynamic
                                        // row; margins passed to setMargins are in pixels, giving
                                        // a gap above each label and below each value.
                                        ViewGroup.MarginLayoutParams layoutParamsServiceType = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        layoutParamsServiceType.setMargins(30, 15, 30, 0);

                                        ViewGroup.MarginLayoutParams layoutParamsServiceValue = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        layoutParamsServiceValue.setMargins(30, 0, 30, 10);

                                        // Parsing of the field list is guarded on its own so a bad
                                        // list still lets the header and spinner dismissal
                                        // complete.
                                        try
                                        {
                                            JSONArray fields = detailsObject.getJSONArray("Fields");

                                            // An empty array adds nothing and shows no
                                            // placeholder; only an exception produces the "No
                                            // Request Details" row.
                                            if (fields.length() > 0)
                                            {
                                                // Each field yields a label then a value, so a list
                                                // of three fields adds six TextViews in that order.
                                                for (int i = 0; i < fields.length(); i++)
                                                {
                                                    JSONObject fieldObject = fields.getJSONObject(i);

                                                    // getString throws if either key is missing, jumping
                                                    // to the placeholder; rows already added for earlier
                                                    // fields stay on screen above it.
                                                    String id = fieldObject.getString("id");
                                                    String value = fieldObject.getString("value");

                                                    TextView txtid = new TextView(RequestDetailsActivity.this);
                                                    txtid.setText(id);
                                                    txtid.setLayoutParams(layoutParamsServiceType);
                                                    txtid.setTextAppearance(RequestDetailsActivity.this, R.style.TextAppearance_AppCompat);
                                                    txtid.setTextColor(getResources().getColor(R.color.grey_10));

                                                    // Sizes are in scaled pixels: labels use 22 on
                                                    // tablets and 14 otherwise, values 24 and 16,
                                                    // keeping values two steps larger than their labels.
                                                    if (isTablet)
                                                    {
                                                        txtid.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                                                    }
                                                    else
                                                    {
                                                        txtid.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                                    }

                                                    requestDetailsContainer.addView(txtid);

                                                    TextView txtvalue = new TextView(RequestDetailsActivity.this);
                                                    txtvalue.setText(value);
                                                    txtvalue.setLayoutParams(layoutParamsServiceValue);
                                                    txtvalue.setTextAppearance(RequestDetailsActivity.this, R.style.TextAppearance_AppCompat);
                                                    txtvalue.setTextColor(getResources().getColor(R.color.white));

                                                    if (isTablet)
                                                    {
                                                        txtvalue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                                                    }
                                                    else
                                                    {
                                                        txtvalue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                                    }

                                                    requestDetailsContainer.addView(txtvalue);
                                                }
                                            }
                                        }
                                        catch (Exception parserError)
                                        {
                                            // Reached when Fields is absent, not an array, or one
                                            // entry lacks id or value; it uses the value styling
                                            // so the message reads as content.
                                            TextView txtid = new TextView(RequestDetailsActivity.this);
                                            txtid.setText("No Request Details");
                                            txtid.setLayoutParams(layoutParamsServiceType);
                                            txtid.setTextAppearance(RequestDetailsActivity.this, R.style.TextAppearance_AppCompat);
                                            txtid.setTextColor(getResources().getColor(R.color.white));

                                            if (isTablet)
                                            {
                                                txtid.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                                            }
                                            else
                                            {
                                                txtid.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                            }

                                            requestDetailsContainer.addView(txtid);
                                        }

                                        // Dismissed only after the header and all rows are in
                                        // place, so the user never sees a half-built screen behind
                                        // a closed spinner.
                                        progressDialog.dismiss();
                                    }
                                    catch (JSONException parserError)
                                    {
                                        progressDialog.dismiss();

                                        new AlertDialog.Builder(RequestDetailsActivity.this).setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...").setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                finish();
                                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                            }
                                        }).show();
                                    }
                                    catch (Exception parserError)
                                    {
                                        progressDialog.dismiss();

                                        new AlertDialog.Builder(RequestDetailsActivity.this).setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...").setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                finish();
                                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                            }
                                        }).show();
                                    }
                                }
                                else
                                {
                                    progressDialog.dismiss();

                                    new AlertDialog.Builder(RequestDetailsActivity.this).setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...").setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            finish();
                                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                        }
                                    }).show();
                                }
                            }
                        });
                    }
                    catch (JSONException parserError)
                    {
                        RequestDetailsActivity.this.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                progressDialog.dismiss();

                                new AlertDialog.Builder(RequestDetailsActivity.this).setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...").setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        finish();
                                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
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
     * Installs the layout toolbar as the action bar with the request-details title and an up
     * arrow, whose taps arrive in onOptionsItemSelected as android.R.id.home.
     */
    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getResources().getString(R.string.detailrequest));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs after the action bar is in place, passing this activity to
        // ActivityThemeHelper.applyStatusBarColor.
        ActivityThemeHelper.applyStatusBarColor(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call, or every lookup returns null.
        setContentView(R.layout.activity_requestdetails);

        requestTypeView = (TextView) findViewById(R.id.requesttype);
        referenceNumberView = (TextView) findViewById(R.id.referencenumber);
        statusView = (TextView) findViewById(R.id.status);
        dateRaisedView = (TextView) findViewById(R.id.dateraised);
        timeRaisedView = (TextView) findViewById(R.id.timeraised);
        dateCompletedLabel = (TextView) findViewById(R.id.datecompletedlabel);
        dateCompletedView = (TextView) findViewById(R.id.datecompleted);
        timeCompletedView = (TextView) findViewById(R.id.datecompletedtme);
        // Rows built during the fetch are appended to this container in the order the server lists
        // them.
        requestDetailsContainer = (LinearLayout) findViewById(R.id.requestdetails);

        // Called before reading the intent so the toolbar is in place even when the error dialog
        // appears.
        setupToolbar();

        try
        {
            // A missing extras bundle or a missing key gives a null, and the resulting
            // NullPointerException is caught below and shown as the same alert.
            String refnumber = getIntent().getExtras().getString("referencenumber");

            if (refnumber.equalsIgnoreCase(""))
            {
                new AlertDialog.Builder(this).setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...").setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    }
                }).show();

                // Returning leaves referenceNumber empty, which stops onPostCreate from loading;
                // it also skips the tablet check, harmless since no rows will be built.
                return;
            }
            else
            {
                referenceNumber = refnumber;
            }
        }
        catch (Exception error)
        {
            new AlertDialog.Builder(this).setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...").setIcon(R.mipmap.ic_launcher).setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    finish();
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                }
            }).show();

            return;
        }

        try
        {
            // A failed resource lookup is ignored and leaves isTablet false, so phone text sizes
            // are used.
            isTablet = getResources().getBoolean(R.bool.isTablet);
        }
        catch (Exception error)
        {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the screen with the same slide-out animation used elsewhere, then the event
        // still reaches the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            hideKeyboard();

            finish();

            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Matches the up arrow enabled in setupToolbar; returning true marks the event as
            // handled so no other handler acts on it.
            case android.R.id.home:
            {
                hideKeyboard();

                finish();

                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Without a reference number onCreate has already shown its error; nothing is loaded.
        if (referenceNumber.equalsIgnoreCase(""))
        {
            return;
        }

        // The keyboard is hidden before the modal spinner appears so it does not stay over the
        // loading screen.
        hideKeyboard();

        progressDialog = null;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // Non-cancelable, so the user cannot dismiss it while the fetch runs; the fetch's
        // UI-thread runnables are what close it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Runs only after the spinner is showing, since every result path the fetch posts to the
        // UI thread calls dismiss on it.
        loadRequestDetails();
    }
}
