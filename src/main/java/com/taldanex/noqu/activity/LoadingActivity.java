/*
 * Shows a loading screen while the signed-in account's details are fetched from a remote endpoint,
 * using the email, account identifier, device id and token kept in default shared preferences. On
 * a SUCCESS reply it rebuilds the local statement, property, service, graph-band and menu tables
 * through AccountDatabase, stores summary strings and menu flags back in preferences, and moves on
 * to TutorialActivity. An EXPIRED reply, or a missing LOGIN flag found in onResume, clears every
 * preference and sends the user to LoginActivity. Any other outcome shows a dialog and a retry
 * button that restarts the progress tick and the request. onCreate must find the progress bar
 * before anything touches it, and every screen change made from the network callbacks is posted
 * back with runOnUiThread.
 */
package com.taldanex.noqu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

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
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.core.AccountDatabase;
import app.core.ActivityThemeHelper;

/**
 * Activity whose screen work is split between the main thread and the HTTP client's callback
 * thread. The callbacks only read the response, and all dialogs, view changes, database writes and
 * navigation happen inside runnables posted to the UI thread.
 */
public class LoadingActivity extends Activity
{
    /**
     * Assigned in onCreate before the first startProgressAnimation call. hideProgress,
     * showRetryState and the tick runnable all dereference it, so none of them may run before
     * onCreate.
     */
    private ProgressBar progressBar;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, which for an
     * activity field is the main thread, so the progress tick it runs may touch views. It holds
     * only that tick, which lets removeCallbacksAndMessages(null) clear it in full.
     */
    private final Handler handler = new Handler();

    /**
     * Hides the bar only. The repeating tick posted by startProgressAnimation stays queued on the
     * handler and keeps changing the hidden bar's value until the handler is cleared.
     */
    private void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds one GET request from stored credentials and sends it asynchronously. The result is
     * handled in the callbacks below, and this method returns before any reply arrives. Preference
     * keys that are absent read as empty strings and are still sent as empty query values and an
     * empty token header.
     */
    private void loadAccountDetails()
    {
        // Kept final because the callbacks reuse this same instance later, to check ALERTS and to
        // clear everything when the server reports EXPIRED.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String gEMAIL = preferences.getString("EMAILADDRESS", "");
        // The account identifier sent to the server is read from the ACTIVEACCESSIBLEACCOUNTS key,
        // not from a key named after the account itself.
        final String gACCOUNTNUMBER = preferences.getString("ACTIVEACCESSIBLEACCOUNTS", "");
        final String gDEVICEID = preferences.getString("DEVICEID", "");
        final String gTOKEN = preferences.getString("token", "");

        // A new client is built for every call, retries included. A server that accepts no
        // connection, or sends nothing within 30 seconds, ends in onFailure.
        OkHttpClient noQuiClient = new OkHttpClient();
        noQuiClient.setConnectTimeout(30, TimeUnit.SECONDS);
        noQuiClient.setReadTimeout(30, TimeUnit.SECONDS);
        // Only TLS connection specs are listed. The modern set is offered first and the compatible
        // set is the fallback for servers that reject it.
        noQuiClient.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        // addQueryParameter percent-encodes each value. An email such as a+b@x therefore arrives
        // as one intact parameter and cannot break into extra query fields.
        HttpUrl.Builder httpBuilder = HttpUrl.parse("https://apps.provider.example:18082/v10/accountdetails.php").newBuilder();
        httpBuilder.addQueryParameter("email", gEMAIL);
        httpBuilder.addQueryParameter("deviceid", gDEVICEID);
        httpBuilder.addQueryParameter("accountidentifier", gACCOUNTNUMBER);
        String requestUrl = httpBuilder.build().toString();

        // The token goes in a request header named token, not in the query string built above.
        // header() replaces any earlier value with the same name.
        Request.Builder requestBuilder = new Request.Builder()
                .header("token", gTOKEN)
                .url(requestUrl);
        Request noQuiRequest = requestBuilder.build();

        // enqueue runs the call on the client's own worker thread, and each call ends in exactly
        // one of onFailure or onResponse, never both.
        noQuiClient.newCall(noQuiRequest).enqueue(new Callback()
        {
            // Reached for transport-level failures such as no network, a timeout or a failed TLS
            // handshake, where no HTTP status exists at all.
            @Override
            public void onFailure(Request request, IOException ex)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Once the activity is finishing, for example after onResume has sent the
                        // user to login, no dialog is built, because it would have no live window
                        // to attach to.
                        if (isFinishing())
                        {
                            return;
                        }

                        // The dialog cannot be dismissed by tapping outside or pressing back. Its
                        // only button just closes it, and retrying is left to the retry button
                        // that showRetryState reveals.
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this);
                        builder.setMessage("Something went wrong. Please try again later.")
                                .setTitle("Oooopss...")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                })
                                .show();

                        // This runs on the UI thread, so the runOnUiThread inside showRetryState
                        // executes at once. The bar is hidden and the retry button and error
                        // message are shown in this same pass.
                        hideProgress();
                        showRetryState();
                    }
                });
            }

            // Called for every HTTP reply, including 4xx and 5xx ones, so the status must be
            // checked here before the body is parsed.
            @Override
            public void onResponse(Response httpResponse) throws IOException
            {
                // isSuccessful is true only for codes 200 to 299. A 404 or 500 takes this branch
                // without reading the body.
                if (!httpResponse.isSuccessful())
                {
                    // The body is never read on this path, so it is closed here to release the
                    // underlying connection.
                    httpResponse.body().close();
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (isFinishing())
                            {
                                return;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this);
                            builder.setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();

                            hideProgress();
                            showRetryState();
                        }
                    });
                }
                else
                {
                    try
                    {
                        // string() reads the whole body into memory and closes it. A read failure
                        // throws IOException, which is caught at the end of this try together with
                        // parse errors.
                        String response = httpResponse.body().string();
                        // The reply must be a JSON array. Element 0 carries STATUS, and on success
                        // element 1 carries the data, e.g. [{"STATUS":"SUCCESS"},{...}]. A plain
                        // object or a missing STATUS throws JSONException here, before any UI work
                        // is posted.
                        final JSONArray jsonResponse = new JSONArray(response);
                        final String status = jsonResponse.getJSONObject(0).getString("STATUS");
                        // Only STATUS is read on the callback thread. Parsing the data and every
                        // database write below run inside this runnable on the main thread.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (isFinishing())
                                {
                                    return;
                                }

                                // All status checks ignore case, so "Expired" and "EXPIRED" behave
                                // the same. A status matching none of the four words falls through
                                // to the last else and shows the generic error.
                                if (status.equalsIgnoreCase("EXPIRED"))
                                {
                                    Toast.makeText(LoadingActivity.this, "Please login again", Toast.LENGTH_LONG).show();

                                    // ALERTS is set only when the topic subscription in onCreate
                                    // succeeded, so an unsubscribe is attempted only for devices
                                    // that were subscribed.
                                    if (preferences.getBoolean("ALERTS", false))
                                    {
                                        try
                                        {
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                                            // deleteInstanceId can throw IOException. It is
                                            // swallowed so that clearing preferences and returning
                                            // to login still happen.
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        }
                                        catch (IOException ex)
                                        {

                                        }
                                    }

                                    // clear() drops every key in the default preferences,
                                    // including the credentials, LOGIN and ALERTS, so nothing from
                                    // this session survives. apply() writes to disk
                                    // asynchronously.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.clear();
                                    editor.apply();

                                    hideProgress();

                                    // The slide-right animation pair is the one also used by the
                                    // logout path in onResume. finish() removes this screen so
                                    // back does not return to it.
                                    Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    finish();
                                }
                                else if (status.equalsIgnoreCase("UNAVAILABLE"))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this);
                                    builder.setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();

                                    hideProgress();
                                    showRetryState();
                                }
                                else if (status.equalsIgnoreCase("ERROR"))
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this);
                                    builder.setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();

                                    hideProgress();
                                    showRetryState();
                                }
                                else if (status.equalsIgnoreCase("SUCCESS"))
                                {
                                    try
                                    {
                                        // getJSONObject(1) throws JSONException when the array has
                                        // only the status element. This skips straight to the
                                        // catch below before any table is touched.
                                        JSONObject jsonData = jsonResponse.getJSONObject(1);
                                        // The database is opened and closed around each single
                                        // operation below. The connection is never held across a
                                        // JSON read that might throw.
                                        final AccountDatabase database = new AccountDatabase(LoadingActivity.this);
                                        database.open();

                                        try
                                        {
                                            // Statements live at
                                            // RecentStatements[0].RecentStatement. If any step of
                                            // that path is missing, the exception fires before the
                                            // delete, so the previously stored statements are
                                            // kept.
                                            final JSONArray jsonRecentStatements = jsonData.getJSONArray("RecentStatements").getJSONObject(0).getJSONArray("RecentStatement");
                                            database.open();
                                            // The table is emptied only after the new array has
                                            // been found. If a statement later lacks a field, the
                                            // rows inserted up to that point stay and the rest of
                                            // the list is dropped.
                                            database.deleteAll("EFLRECENTSTATEMENTS");
                                            database.close();

                                            if (jsonRecentStatements.length() > 0)
                                            {
                                                for (int i = 0; i < jsonRecentStatements.length(); i++)
                                                {
                                                    final JSONObject jsonStatement = jsonRecentStatements.getJSONObject(i);
                                                    database.open();
                                                    // IDs are assigned by hand as one more than what
                                                    // maxId returns for the table. That lookup is
                                                    // repeated before every insert, so each row sees the
                                                    // previous insert; e.g. maxId returning 7 gives this
                                                    // row ID 8.
                                                    int id = database.maxId("EFLRECENTSTATEMENTS");
                                                    database.close();

                                                    final ContentValues values = new ContentValues();
                                                    values.put("ID", (id + 1));
                                                    // Each getString throws JSONException when its key
                                                    // is absent. That ends the whole statement loop at
                                                    // that element, not just the one row.
                                                    values.put("STATEMENTIDENTIFIER", jsonStatement.getString("statementIdentifier"));
                                                    values.put("STATEMENTDATE", jsonStatement.getString("statementDate"));
                                                    values.put("CLOSINGBALANCE", jsonStatement.getString("closingBalance"));
                                                    values.put("STATEMENTDOWNLOADID", jsonStatement.getString("statementDownloadId"));

                                                    database.open();
                                                    database.insert("EFLRECENTSTATEMENTS", values);
                                                    database.close();
                                                }
                                            }
                                        }
                                        catch (JSONException ex)
                                        {
                                            // Incomplete statement data is skipped; the remaining sections still load
                                        }

                                        try
                                        {
                                            // The three tables are cleared together, and only
                                            // after Properties is found, because services point to
                                            // properties and graph bands point to services by
                                            // their identifiers.
                                            final JSONArray jsonProperties = jsonData.getJSONArray("Properties");
                                            database.open();
                                            database.deleteAll("EFLPROPERTIES");
                                            database.deleteAll("EFLSERVICES");
                                            database.deleteAll("EFLCONSUMPTIONGRAPHBAND");
                                            database.close();

                                            if (jsonProperties.length() > 0)
                                            {
                                                for (int i = 0; i < jsonProperties.length(); i++)
                                                {
                                                    // Each property row is inserted before its services
                                                    // are read. A property whose Services array is
                                                    // missing is therefore stored, and then the rest of
                                                    // the property section stops.
                                                    JSONObject jsonProperty = jsonProperties.getJSONObject(i);

                                                    database.open();
                                                    int prID = database.maxId("EFLPROPERTIES");
                                                    database.close();

                                                    // Same one-more-than-maxId ID rule as the statements
                                                    // table, applied to EFLPROPERTIES.
                                                    prID = prID + 1;

                                                    ContentValues prValues = new ContentValues();
                                                    prValues.put("ID", prID);
                                                    prValues.put("PROPERTYIDENTIFIER", jsonProperty.getString("propertyIdentifier"));
                                                    prValues.put("SHORTADDRESS", jsonProperty.getString("shortAddress"));

                                                    database.open();
                                                    database.insert("EFLPROPERTIES", prValues);
                                                    database.close();

                                                    // Services is required on every property.
                                                    // getJSONArray throws when it is missing or is not
                                                    // an array, which ends the property section for this
                                                    // and all later properties.
                                                    final JSONArray jsonServices = jsonProperty.getJSONArray("Services");
                                                    if (jsonServices.length() > 0)
                                                    {
                                                        for (int j = 0; j < jsonServices.length(); j++)
                                                        {
                                                            JSONObject jsonService = jsonServices.getJSONObject(j);

                                                            database.open();
                                                            int sID = database.maxId("EFLSERVICES");
                                                            database.close();

                                                            sID = sID + 1;

                                                            ContentValues sValues = new ContentValues();
                                                            sValues.put("ID", sID);
                                                            // Links the service to its property through the
                                                            // property's identifier, repeated from the enclosing
                                                            // object rather than from the service itself.
                                                            sValues.put("PROPERTYIDENTIFIER", jsonProperty.getString("propertyIdentifier"));
                                                            sValues.put("SERVICEIDENTIFIER", jsonService.getString("serviceIdentifier"));
                                                            sValues.put("SERVICETYPE", jsonService.getString("serviceType"));
                                                            sValues.put("INVOICEDUPTO", jsonService.getString("invoicedUpTo"));
                                                            sValues.put("NEXTONSITEMETERREADING", jsonService.getString("nextOnsiteMeterReading"));
                                                            sValues.put("NEXTINVOICEEXPECTED", jsonService.getString("nextInvoiceExpected"));
                                                            // Column names differ from the JSON keys here:
                                                            // DATEAVAILABLE is filled from dataAvailable and
                                                            // CONSUMPTIONUNIT from consumptionUnits.
                                                            sValues.put("DATEAVAILABLE", jsonService.getString("dataAvailable"));
                                                            sValues.put("CONSUMPTIONUNIT", jsonService.getString("consumptionUnits"));

                                                            database.open();
                                                            database.insert("EFLSERVICES", sValues);
                                                            database.close();

                                                            // ConsumptionGraphBand is required on every service.
                                                            // When it is absent, the service row just inserted
                                                            // stays and the property section ends.
                                                            final JSONArray jsonGraphBands = jsonService.getJSONArray("ConsumptionGraphBand");
                                                            if (jsonGraphBands.length() > 0)
                                                            {
                                                                for (int k = 0; k < jsonGraphBands.length(); k++)
                                                                {
                                                                    JSONObject jsonGraphBand = jsonGraphBands.getJSONObject(k);

                                                                    database.open();
                                                                    int cID = database.maxId("EFLCONSUMPTIONGRAPHBAND");
                                                                    database.close();

                                                                    cID = cID + 1;

                                                                    ContentValues cValues = new ContentValues();
                                                                    cValues.put("ID", cID);
                                                                    // Each band row carries only its parent service
                                                                    // identifier and a title. The bands are tied to
                                                                    // services, not directly to properties.
                                                                    cValues.put("SERVICEIDENTIFIER", jsonService.getString("serviceIdentifier"));
                                                                    cValues.put("TITLE", jsonGraphBand.getString("title"));

                                                                    database.open();
                                                                    database.insert("EFLCONSUMPTIONGRAPHBAND", cValues);
                                                                    database.close();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        catch (JSONException ex)
                                        {
                                            // Incomplete property data is skipped; the remaining sections still load
                                        }

                                        try
                                        {
                                            // Unlike the sections above, this one catches any
                                            // Exception. A database failure while writing the menu
                                            // is swallowed as well as bad JSON.
                                            final JSONArray jsonMenu = jsonData.getJSONArray("MenuItems");
                                            database.open();
                                            database.deleteAll("EFLMENU");
                                            database.close();

                                            // All thirteen flags start false and are switched on
                                            // only by a matching menu item. A feature absent from
                                            // MenuItems is therefore stored as false once the loop
                                            // completes.
                                            boolean changeStatementDelivery = false;
                                            boolean changeContactDetails = false;
                                            boolean changeAccountAlias = false;
                                            boolean authorisedPeople = false;
                                            boolean transactionHistory = false;
                                            boolean upcomingPayments = false;
                                            boolean newConnection = false;
                                            boolean moveProperty = false;
                                            boolean enterElectricityReading = false;
                                            boolean viewRecentRequests = false;
                                            boolean accountEnquiry = false;
                                            boolean requestReports = false;
                                            boolean accountSurvey = false;

                                            if (jsonMenu.length() > 0)
                                            {
                                                for (int i = 0; i < jsonMenu.length(); i++)
                                                {
                                                    JSONObject jsonMenuItem = jsonMenu.getJSONObject(i);

                                                    database.open();
                                                    int mID = database.maxId("EFLMENU");
                                                    database.close();

                                                    mID = mID + 1;

                                                    // parent, target and iconIndex are required on every
                                                    // item. A missing one throws before the flags are
                                                    // written, so the stored flags keep their earlier
                                                    // values while the menu table is left partly filled.
                                                    final String gParent = jsonMenuItem.getString("parent");
                                                    final String gTarget = jsonMenuItem.getString("target");
                                                    final String gIconIndex = jsonMenuItem.getString("iconIndex");

                                                    final ContentValues mValues = new ContentValues();
                                                    mValues.put("ID", mID);
                                                    mValues.put("PARENT", gParent);
                                                    mValues.put("TARGET", gTarget);
                                                    mValues.put("ICONINDEX", gIconIndex);

                                                    // A flag is set only when both parent and target
                                                    // match, ignoring case; e.g. parent "bills and
                                                    // payments" with target "Account/Transaction" sets
                                                    // transactionHistory. The same target under a
                                                    // different parent sets nothing, and a repeated item
                                                    // just sets the flag again.
                                                    if (gParent.equalsIgnoreCase("Update Your Details") && gTarget.equalsIgnoreCase("Account/StatementDelivery"))
                                                    {
                                                        changeStatementDelivery = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Update Your Details") && gTarget.equalsIgnoreCase("Customer/Details"))
                                                    {
                                                        changeContactDetails = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Update Your Details") && gTarget.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTALIAS"))
                                                    {
                                                        changeAccountAlias = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Update Your Details") && gTarget.equalsIgnoreCase("Account/Authorised"))
                                                    {
                                                        authorisedPeople = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Bills and Payments") && gTarget.equalsIgnoreCase("Account/Transaction"))
                                                    {
                                                        transactionHistory = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Bills and Payments") && gTarget.equalsIgnoreCase("Account/UpcomingPayments"))
                                                    {
                                                        upcomingPayments = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Enquiries") && gTarget.equalsIgnoreCase("Account/ServiceOrderList"))
                                                    {
                                                        viewRecentRequests = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Move and Connect") && gTarget.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTNEWPROP"))
                                                    {
                                                        newConnection = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Move and Connect") && gTarget.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTMOVE"))
                                                    {
                                                        moveProperty = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Enquiries") && gTarget.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTENQUIRY"))
                                                    {
                                                        accountEnquiry = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Enquiries") && gTarget.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTREPORT"))
                                                    {
                                                        requestReports = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Enquiries") && gTarget.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|SURVEY"))
                                                    {
                                                        accountSurvey = true;
                                                    }
                                                    else if (gParent.equalsIgnoreCase("Usage and Metering") && gTarget.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ELEC1READ"))
                                                    {
                                                        enterElectricityReading = true;
                                                    }

                                                    // Every item is inserted whether or not it matched a
                                                    // flag pair, so the menu table can hold entries that
                                                    // have no flag.
                                                    database.open();
                                                    database.insert("EFLMENU", mValues);
                                                    database.close();
                                                }
                                            }

                                            // The flags are written in one batch after the whole
                                            // loop. An empty MenuItems array therefore stores all
                                            // thirteen as false.
                                            final SharedPreferences.Editor menuEditor = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this).edit();
                                            menuEditor.putBoolean("changestatementdelivery", changeStatementDelivery);
                                            menuEditor.putBoolean("changecontactdetails", changeContactDetails);
                                            menuEditor.putBoolean("changeaccountalias", changeAccountAlias);
                                            menuEditor.putBoolean("authorisedpeople", authorisedPeople);
                                            menuEditor.putBoolean("transactionhistory", transactionHistory);
                                            menuEditor.putBoolean("upcomingpayments", upcomingPayments);
                                            menuEditor.putBoolean("newconnection", newConnection);
                                            menuEditor.putBoolean("moveproperty", moveProperty);
                                            menuEditor.putBoolean("enterelectricityreading", enterElectricityReading);
                                            menuEditor.putBoolean("viewrecentrequests", viewRecentRequests);
                                            menuEditor.putBoolean("accountenquiry", accountEnquiry);
                                            menuEditor.putBoolean("requestreports", requestReports);
                                            menuEditor.putBoolean("accountsurvey", accountSurvey);
                                            menuEditor.apply();
                                        }
                                        catch (Exception ex)
                                        {
                                            // Menu flags keep their previous values when the menu data cannot be read
                                        }
                                        // Closes the database after the three table sections,
                                        // whichever of them completed.
                                        database.close();

                                        // From here on every key is required. Any missing
                                        // attribute or status path throws JSONException into the
                                        // catch below, after the tables above have already been
                                        // rewritten and before any summary preference or LOADED is
                                        // stored.
                                        final JSONObject jsonAttributes = jsonData.getJSONObject("attributes");
                                        final String gACCOUNTIDENTIFIER = jsonAttributes.getString("accountIdentifier");
                                        final String gNAME = jsonAttributes.getString("name");
                                        final String gHASOVERDUE = jsonAttributes.getString("hasOverdue");
                                        final String gOVERDUEBALANCE = jsonAttributes.getString("overdueBalance");
                                        final String gTOTALOWING = jsonAttributes.getString("totalOwing");
                                        final String gSTATEMENTIDENTIFIER = jsonAttributes.getString("statementIdentifier");
                                        final String gSTATEMENTDATE = jsonAttributes.getString("statementDate");
                                        final String gCLOSINGBALANCE = jsonAttributes.getString("closingBalance");
                                        final String gSTATEMENTDOWNLOADID = jsonAttributes.getString("statementDownloadId");

                                        // Status messages live at
                                        // StatusMessages[0].StatusMessagesItem and are mapped into
                                        // the label and value pairs shown later.
                                        final JSONArray jsonStatus = jsonData.getJSONArray("StatusMessages").getJSONObject(0).getJSONArray("StatusMessagesItem");

                                        // These defaults are what gets stored when no status item
                                        // matches a group. The service-request label defaults to
                                        // "NONE", while every other field defaults to "N/A".
                                        String gBILLTYPE = "N/A";
                                        String gPAYMENTRECEIVED = "N/A";
                                        String gNEXTPAYMENT = "N/A";
                                        String gSERVICEREQUEST = "NONE";
                                        String gBILLVALUE = "N/A";
                                        String gPAYMENTRECEIVEDVALUE = "N/A";
                                        String gNEXTPAYMENTVALUE = "N/A";
                                        String gSERVICEREQUESTVALUE = "N/A";

                                        if (jsonStatus.length() > 0)
                                        {
                                            // Items are applied in array order, and a later item
                                            // in the same group overwrites an earlier one; e.g.
                                            // BILL.EMAIL followed by BILL.POSTED leaves "BILL
                                            // POSTED TO" with the second item's value.
                                            for (int i = 0; i < jsonStatus.length(); i++)
                                            {
                                                JSONObject jsonStatusItem = jsonStatus.getJSONObject(i);
                                                String code = jsonStatusItem.getString("code");

                                                if (code.equalsIgnoreCase("BILL.EMAIL"))
                                                {
                                                    gBILLTYPE = "BILL EMAILED TO";
                                                    gBILLVALUE = jsonStatusItem.getString("value");
                                                }
                                                else if (code.equalsIgnoreCase("BILL.POSTED"))
                                                {
                                                    gBILLTYPE = "BILL POSTED TO";
                                                    gBILLVALUE = jsonStatusItem.getString("value");
                                                }
                                                else if (code.equalsIgnoreCase("BILL.MULT"))
                                                {
                                                    gBILLTYPE = "BILL DELIVERY";
                                                    gBILLVALUE = jsonStatusItem.getString("value");
                                                }
                                                else if (code.equalsIgnoreCase("PAYMENT.FULL"))
                                                {
                                                    gPAYMENTRECEIVED = "PAYMENTS RECEIVED";
                                                    // The server value gets a suffix appended, e.g.
                                                    // "120.00" becomes "120.00 since last statement".
                                                    // The full and part payment codes produce identical
                                                    // results.
                                                    gPAYMENTRECEIVEDVALUE = jsonStatusItem.getString("value") + " since last statement";
                                                }
                                                else if (code.equalsIgnoreCase("PAYMENT.PART"))
                                                {
                                                    gPAYMENTRECEIVED = "PAYMENTS RECEIVED";
                                                    gPAYMENTRECEIVEDVALUE = jsonStatusItem.getString("value") + " since last statement";
                                                }
                                                else if (code.equalsIgnoreCase("PAYMENT.NONE"))
                                                {
                                                    // No value is read for this code, so an item without
                                                    // a value key still works here.
                                                    gPAYMENTRECEIVED = "NO PAYMENTS RECEIVED";
                                                    gPAYMENTRECEIVEDVALUE = "Since last statement";
                                                }
                                                else if (code.equalsIgnoreCase("NEXTPAYMENT.OVERDUE"))
                                                {
                                                    gNEXTPAYMENT = "ACCOUNT OVERDUE";
                                                    // Wraps the amount, e.g. "50.00" becomes "Pay 50.00
                                                    // today".
                                                    gNEXTPAYMENTVALUE = "Pay " + jsonStatusItem.getString("value") + " today";
                                                }
                                                else if (code.equalsIgnoreCase("NEXTPAYMENT.NONE"))
                                                {
                                                    gNEXTPAYMENT = "NO PAYMENTS DUE";
                                                    gNEXTPAYMENTVALUE = "Thank you";
                                                }
                                                else if (code.equalsIgnoreCase("NEXTPAYMENT.NO.PAYONTIME"))
                                                {
                                                    gNEXTPAYMENT = "NEXT PAYMENT";
                                                    gNEXTPAYMENTVALUE = jsonStatusItem.getString("value");
                                                }
                                                else if (code.contains("NEXTPAYMENT."))
                                                {
                                                    gNEXTPAYMENT = "ACCOUNT DUE";
                                                    gNEXTPAYMENTVALUE = "Pay " + jsonStatusItem.getString("value");
                                                }
                                                else if (code.equalsIgnoreCase("SERVICEORDER.RECENT"))
                                                {
                                                    gSERVICEREQUEST = "RECENT";
                                                    gSERVICEREQUESTVALUE = jsonStatusItem.getString("value");
                                                }
                                                else if (code.equalsIgnoreCase("SERVICEORDER.OPEN"))
                                                {
                                                    gSERVICEREQUEST = "OPEN";
                                                    gSERVICEREQUESTVALUE = jsonStatusItem.getString("value");
                                                }
                                            }
                                        }

                                        // Stays empty if formatting fails. Otherwise it holds the
                                        // current time in the device locale's default date and
                                        // time style.
                                        String lastUpdate = "";
                                        try
                                        {
                                            DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance();
                                            Date date = Calendar.getInstance().getTime();
                                            lastUpdate = dateTimeFormatter.format(date);
                                        }
                                        catch (Exception ex)
                                        {

                                        }

                                        // Written only after every required field has been parsed,
                                        // so LOADED becomes true only when the attributes and
                                        // status messages were complete.
                                        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this).edit();
                                        editor.putString("accountIdentifier", gACCOUNTIDENTIFIER);
                                        editor.putString("name", gNAME);
                                        editor.putString("hasOverdue", gHASOVERDUE);
                                        editor.putString("overdueBalance", gOVERDUEBALANCE);
                                        editor.putString("totalOwing", gTOTALOWING);
                                        editor.putString("statementIdentifier", gSTATEMENTIDENTIFIER);
                                        editor.putString("statementDate", gSTATEMENTDATE);
                                        editor.putString("closingBalance", gCLOSINGBALANCE);
                                        editor.putString("statementDownloadId", gSTATEMENTDOWNLOADID);
                                        editor.putString("billtype", gBILLTYPE);
                                        editor.putString("billvalue", gBILLVALUE);
                                        editor.putString("paymentreceived", gPAYMENTRECEIVED);
                                        editor.putString("paymentreceivedvalue", gPAYMENTRECEIVEDVALUE);
                                        editor.putString("nextpayment", gNEXTPAYMENT);
                                        editor.putString("nextpaymentvalue", gNEXTPAYMENTVALUE);
                                        editor.putString("servicerequest", gSERVICEREQUEST);
                                        editor.putString("servicerequestvalue", gSERVICEREQUESTVALUE);
                                        editor.putBoolean("LOADED", true);
                                        editor.putString("lastupdate", lastUpdate);
                                        editor.apply();

                                        // Moves on with the slide-left animation pair, the reverse
                                        // of the logout transition. finish() drops this screen
                                        // from the back stack.
                                        hideProgress();
                                        Intent intent = new Intent(LoadingActivity.this, TutorialActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                                        finish();
                                    }
                                    catch (JSONException e)
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this);
                                        builder.setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Oooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int id)
                                                    {
                                                        dialog.cancel();
                                                    }
                                                })
                                                .show();

                                        hideProgress();
                                        showRetryState();
                                    }
                                    catch (Exception e)
                                    {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this);
                                        builder.setMessage("Something went wrong. Please try again later.")
                                                .setTitle("Ooopss...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int id)
                                                    {
                                                        dialog.cancel();
                                                    }
                                                })
                                                .show();

                                        hideProgress();
                                        showRetryState();
                                    }
                                }
                                else
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this);
                                    builder.setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();

                                    hideProgress();
                                    showRetryState();
                                }
                            }
                        });
                    }
                    catch (JSONException | IOException ex)
                    {
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                if (isFinishing())
                                {
                                    return;
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(LoadingActivity.this);
                                builder.setMessage("Something went wrong. Please try again later.")
                                        .setTitle("Oooopss...")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();

                                showRetryState();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Shows the bar and starts a tick that adds 10 to the progress every second. Starting from 0
     * it reads 10, 20 and so on up to 100, and on the next tick it computes 110 and resets to 0,
     * so the bar loops about every eleven seconds.
     */
    private void startProgressAnimation()
    {
        progressBar.setVisibility(View.VISIBLE);

        // Clears any tick still queued from an earlier start, so a retry restarts a single loop
        // instead of stacking a second one that would advance the bar twice as fast.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable()
        {
            public void run()
            {
                int currentProgress = LoadingActivity.this.progressBar.getProgress();
                LoadingActivity.this.progressBar.setProgress(10 + currentProgress);
                // The reset test uses the computed sum, not the bar's stored value. A bar already
                // at 100 therefore goes back to 0 on the next tick.
                if (10 + currentProgress > 100)
                {
                    LoadingActivity.this.progressBar.setProgress(0);
                }
                // The runnable reposts itself, so the loop runs until the handler is cleared by
                // the next start or by onDestroy, even while the bar is hidden.
                handler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * Safe to call from the HTTP callback thread because the view changes are posted to the UI
     * thread. When already on the UI thread, runOnUiThread runs them at once.
     */
    private void showRetryState()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                LoadingActivity.this.progressBar.setVisibility(View.GONE);
                LoadingActivity.this.findViewById(R.id.btnRetry).setVisibility(View.VISIBLE);
                LoadingActivity.this.findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Must run after setContentView, since it looks up btnRetry. A tap undoes showRetryState,
     * restarts the progress loop and sends a fresh request with the current preferences.
     */
    void setupRetryButton()
    {
        findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                LoadingActivity.this.findViewById(R.id.btnRetry).setVisibility(View.GONE);
                LoadingActivity.this.findViewById(R.id.errorMessage).setVisibility(View.GONE);
                LoadingActivity.this.startProgressAnimation();
                LoadingActivity.this.loadAccountDetails();
            }
        });
    }

    /**
     * Order matters here. The layout is set before any view lookup, the progress bar is found
     * before the animation touches it, and the retry listener is attached before the request
     * starts, because a fast failure may reveal the button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        progressBar = findViewById(R.id.progress);
        startProgressAnimation();

        ActivityThemeHelper.applyStatusBarColor(this);

        setupRetryButton();

        // The subscription completes on its own schedule, independent of the account request. Only
        // a successful result sets ALERTS to true, and a failure leaves the stored value as it
        // was.
        FirebaseMessaging.getInstance().subscribeToTopic("alerts").addOnCompleteListener(new OnCompleteListener<Void>()
        {
            public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this).edit();
                    editor.putBoolean("ALERTS", true);
                    editor.apply();
                }
            }
        });

        // The request is sent last, after the views it reports into are ready.
        loadAccountDetails();
    }

    /**
     * Drops the queued progress tick so the self-posting runnable stops touching the bar once the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Runs after onCreate on first start and again on every return to this screen. Without a
     * stored LOGIN flag it performs the same logout as an EXPIRED reply, without waiting for the
     * server.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing LOGIN key reads as false, so empty preferences count as logged out.
        if (!preferences.getBoolean("LOGIN", false))
        {
            if (preferences.getBoolean("ALERTS", false))
            {
                try
                {
                    // Unsubscribes only when ALERTS shows a subscription was recorded. Any
                    // IOException is ignored so the logout continues.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                }
                catch (IOException ex)
                {

                }
            }

            // clear() removes every stored key, not only the login data, so the cached account
            // details and menu flags go too.
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();

            Toast.makeText(this, "Please login again", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            // finish() makes isFinishing true, so the request already sent from onCreate skips its
            // dialogs and navigation when its callbacks arrive.
            finish();
        }
    }
}
