/*
 * Runs the signed-in home screen: it shows one of three tab fragments, a header with the cached
 * customer name and account number, and a banner saying how long ago account data was last
 * fetched. A refresh, started by the user or automatically when the data is stale, requests the
 * account details and rewrites several AccountDatabase tables and many shared-preference values
 * that the fragments read. Logout and statement download each follow the same pattern: show a
 * modal spinner, send an asynchronous request, then return to the UI thread to dismiss the spinner
 * and act on the result. The default shared preferences act as the shared store for session keys,
 * cached account fields and feature flags. onCreate must bind the views before onResume uses them.
 */
package com.taldanex.noqu.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.core.AccountDatabase;
import app.core.ActivityThemeHelper;
import app.ui.fragment.DashboardFragment;
import app.ui.fragment.EnquiriesFragment;
import app.ui.fragment.MyAccountFragment;

import com.taldanex.noqu.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import okio.BufferedSink;
import okio.Okio;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * All view fields are bound once in onCreate, so any method that touches them relies on onCreate
 * having run. Network callbacks reach these fields only through runOnUiThread.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Made visible only when the stored update time is more than 15 units old, and set to GONE
     * otherwise or when that time cannot be read.
     */
    LinearLayout lastUpdateLayout;
    private RelativeLayout refreshButton;
    private ProgressBar refreshProgress;
    private ImageView refreshIcon;
    private BottomNavigationView bottomNavigation;
    TextView customerName;
    TextView accountLabel;
    TextView lastUpdateText;
    /**
     * The default shared preferences of the app, assigned in onCreate. They hold the session keys
     * (LOGIN, token, DEVICEID, EMAILADDRESS), the cached account fields and the feature flags.
     * Several methods open the same default preferences again into a local variable, so both names
     * refer to one store.
     */
    SharedPreferences prefs;
    /**
     * A single spinner shared by refresh, logout and download. Each starter replaces the previous
     * instance (a refresh starts only while none shows), and every result path dismisses the
     * current one. Only the most recently created dialog is tracked, and the field stays null until
     * the first one is made.
     */
    ProgressDialog progressDialog;
    /**
     * Index of the visible tab: 0 dashboard, 1 account, 2 enquiries. It is reapplied in onResume
     * and after every refresh, so the fragment is rebuilt and reads the freshest cached values.
     */
    private int currentTab = 0;
    /**
     * A final int set from a constant, which is why it can be used as a case label in
     * onRequestPermissionsResult. That method uses it to tell the permission prompt raised by
     * confirmDownload apart from any other request.
     */
    final int permissionRequestCode = 14;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout has to be set before any findViewById below, because those lookups return
        // views from this content view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        refreshProgress = findViewById(R.id.eflrefreshprogress);
        refreshIcon = findViewById(R.id.eflrefreshicon);
        refreshButton = findViewById(R.id.eflRefresh);
        lastUpdateLayout = findViewById(R.id.efllastupdate);
        lastUpdateText = findViewById(R.id.efllastupdatelabel);
        customerName = findViewById(R.id.customername);
        accountLabel = findViewById(R.id.accountidentifier);
        // Listeners are attached only after every view reference above is assigned, because
        // setupViews registers a click listener on refreshButton.
        setupViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters here: the tab fragment is rebuilt first, then the header text is filled,
        // and then the staleness check runs, which may start a refresh that rebuilds the tab again
        // when it finishes.
        showTab(currentTab);
        showAccountDetails();
        refreshIfStale();
        try {
            // A false or missing LOGIN flag means no valid session. Every stored key is wiped and
            // the user is sent to LoginActivity. When ALERTS was true, the two messaging calls on
            // "alerts" run first, and an IOException from them is swallowed so the wipe still
            // happens.
            if (!prefs.getBoolean("LOGIN", false)) {
                Boolean alerts = prefs.getBoolean("ALERTS", false);
                if (alerts) {
                    try {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } catch (IOException e) {
                    }
                }
                SharedPreferences.Editor editor = prefs.edit();
                // clear removes every key, including token, DEVICEID and ALERTS, so the next
                // sign-in starts from defaults and the header falls back to N/A.
                editor.clear();
                editor.apply();
                Toast.makeText(HomeActivity.this, "Please login again", Toast.LENGTH_LONG).show();
                startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                // finish removes this screen from the back stack, so pressing back on the login
                // screen cannot return to stale account data.
                finish();
            } else {
                // When signed in but ALERTS is false, subscribeToTopic("alerts") is called and a callback is
                // attached. ALERTS becomes true only when task.isSuccessful() is true, so a failed attempt
                // leaves the flag false and the call is retried on the next resume.
                if (!prefs.getBoolean("ALERTS", false)) {
                    FirebaseMessaging.getInstance().subscribeToTopic("alerts").addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                            if (task.isSuccessful()) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("ALERTS", true);
                                editor.apply();
                            }
                        }
                    });
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Maps each bottom-navigation item to a tab index. Returning true marks the selection as
     * handled, while an unknown item id returns false and changes nothing.
     */
    private void setupViews() {
        bottomNavigation = findViewById(R.id.navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // dashbard is the id as declared in the resources, so the case must use that exact
                // spelling.
                switch (item.getItemId()) {
                    case R.id.navigation_dashbard:
                        showTab(0);
                        return true;
                    case R.id.navigation_account:
                        showTab(1);
                        return true;
                    case R.id.navigation_enquiries:
                        showTab(2);
                        return true;
                }
                return false;
            }
        });
        ActivityThemeHelper.makeStatusBarTransparent(this);
        // A tap runs the same startRefresh path that refreshIfStale uses. showRefreshing then
        // makes the button unclickable until finishRefresh, so a second tap cannot start a
        // parallel request.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRefresh();
            }
        });
    }

    /**
     * Sends the stored email and device id with the session token to the logout endpoint. Keys
     * that are missing are read as empty strings and still sent. Called only from confirmLogout
     * after the spinner is shown, because every callback path dismisses progressDialog.
     */
    private void logout() {
        String emailaddress = prefs.getString("EMAILADDRESS", "");
        String deviceid = prefs.getString("DEVICEID", "");
        String token = prefs.getString("token", "");
        // A new client is built for each call. The connect and read timeouts each get 30 seconds, and the
        // connection specs are MODERN_TLS and COMPATIBLE_TLS. The same setup is repeated in refreshAccountData and
        // downloadStatement.
        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30L, TimeUnit.SECONDS);
        client.setReadTimeout(30L, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
        // The email and device id are added to the URL through addQueryParameter. The token is attached
        // separately to the request through header("token", ...).
        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://apps.provider.example:18082/v10/logout.php").newBuilder();
        urlBuilder.addQueryParameter("email", emailaddress);
        urlBuilder.addQueryParameter("deviceid", deviceid);
        String url = urlBuilder.build().toString();
        Request request = new Request.Builder()
                .header("token", token)
                .url(url)
                .build();
        // The request runs asynchronously. onFailure receives an IOException when no response
        // arrives, and onResponse receives the response. Both post their work through runOnUiThread
        // before they touch progressDialog or build dialogs.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On a transport failure the spinner is dismissed and a non-cancelable error
                // dialog is shown. The session and stored keys are left unchanged.
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(HomeActivity.this)
                                .setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...")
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
                // When response.isSuccessful() is false, the body is not read and the same generic error
                // dialog is shown.
                if (!response.isSuccessful()) {
                    response.body().close();
                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(HomeActivity.this)
                                    .setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...")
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
                        // The body is parsed as one JSON object whose "response" string selects
                        // the outcome. A body that is not JSON, or has no "response" key, throws
                        // JSONException and reaches the catch below.
                        JSONObject jObject = new JSONObject(response.body().string());
                        final String status = jObject.getString("response");
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // UNAVAILABLE keeps the user signed in and only explains that the
                                // service is down.
                                if (status.equalsIgnoreCase("UNAVAILABLE")) {
                                    progressDialog.dismiss();
                                    new AlertDialog.Builder(HomeActivity.this)
                                            .setMessage("This app this currenly unavailable. Please try again later.").setTitle("Hmmm...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            }).show();
                                } else if (status.equalsIgnoreCase("SUCCESS") || status.equalsIgnoreCase("EXPIRED")) {
                                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                                    Boolean alerts = prefs.getBoolean("ALERTS", false);
                                    if (alerts) {
                                        try {
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        } catch (IOException e) {
                                        }
                                    }
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.clear();
                                    editor.apply();
                                    try {
                                        // The fixed string is parsed to an int and used as the id
                                        // passed to NotificationManager.cancel. Any exception,
                                        // such as a null manager, is ignored so logout still
                                        // completes.
                                        int notiid = Integer.parseInt("2569563");
                                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.cancel(notiid);
                                    } catch (Exception ignored) {

                                    }
                                    // The spinner is dismissed before leaving, because once finish
                                    // runs the dialog would no longer have a live screen to close
                                    // against.
                                    progressDialog.dismiss();
                                    startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    finish();
                                } else {
                                    // Any other status shows the generic error and keeps the
                                    // session.
                                    progressDialog.dismiss();
                                    new AlertDialog.Builder(HomeActivity.this)
                                            .setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...")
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
                    } catch (JSONException | IOException e) {
                        // Reached when the body cannot be read or parsed, or lacks "response".
                        // The exception is thrown on the callback's thread, so the dialog is
                        // posted to the UI thread like the other branches.
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                new AlertDialog.Builder(HomeActivity.this)
                                        .setMessage("Something went wrong. Please try again later.").setTitle("Oooopss...")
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
     * Fills the header from the values the last successful refresh stored. Before any refresh, or
     * after a wipe, both fall back to N/A, giving for example "Account #N/A". Any exception is
     * ignored, which leaves the previous text in place.
     */
    private void showAccountDetails() {
        try {
            String accountidentifier = prefs.getString("accountIdentifier", "N/A");
            String name = prefs.getString("name", "N/A");
            customerName.setText(name);
            accountLabel.setText("Account #" + accountidentifier);
        } catch (Exception ignored) {

        }
    }

    /**
     * Order matters here: the button is disabled and the spinner is created before the request is
     * sent, so every callback path can re-enable the button and dismiss this spinner through
     * finishRefresh. While a spinner shows, its own request is still running and nothing starts.
     */
    private void startRefresh() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        showRefreshing();
        hideKeyboard();
        progressDialog = null;
        progressDialog = new ProgressDialog(HomeActivity.this);
        progressDialog.setMessage("Updating ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        refreshAccountData();
    }

    /**
     * Requests the account details for the stored email, device id and ACTIVEACCESSIBLEACCOUNTS,
     * which is sent as the accountidentifier parameter. On SUCCESS it rewrites the
     * EFLRECENTSTATEMENTS, EFLPROPERTIES, EFLSERVICES, EFLCONSUMPTIONGRAPHBAND and EFLMENU tables
     * and many preference keys. Every outcome ends in finishRefresh.
     */
    private void refreshAccountData() {
        // A local copy of the default preferences. The UI-thread branches below, including the
        // EXPIRED wipe, use this copy, which refers to the same store as the field.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String emailaddress = prefs.getString("EMAILADDRESS", "");
        String activeaccessibleaccounts = prefs.getString("ACTIVEACCESSIBLEACCOUNTS", "");
        String deviceid = prefs.getString("DEVICEID", "");
        String token = prefs.getString("token", "");
        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30L, TimeUnit.SECONDS);
        client.setReadTimeout(30L, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://apps.provider.example:18082/v10/accountdetails.php").newBuilder();
        urlBuilder.addQueryParameter("email", emailaddress);
        urlBuilder.addQueryParameter("deviceid", deviceid);
        urlBuilder.addQueryParameter("accountidentifier", activeaccessibleaccounts);
        String url = urlBuilder.build().toString();
        Request request = new Request.Builder()
                .header("token", token)
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A transport failure keeps all cached data and only shows a toast after restoring
                // the refresh button.
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishRefresh();
                        Toast.makeText(HomeActivity.this, "Unable to Update, Please try again later.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A response for which isSuccessful() is false is treated like a transport failure: cached
                // data stays and a toast is shown.
                if (!response.isSuccessful()) {
                    response.body().close();
                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishRefresh();
                            Toast.makeText(HomeActivity.this, "Unable to Update, Please try again later.", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    try {
                        // The body must be a JSON array. Element 0 carries STATUS, and element 1
                        // carries the data, which is read only for SUCCESS. For example,
                        // [{"STATUS":"SUCCESS"},{...}] goes on to the storage branch, while
                        // [{"STATUS":"ERROR"}] only shows a toast.
                        final JSONArray resultObjects = new JSONArray(response.body().string());
                        final String status = resultObjects.getJSONObject(0).getString("STATUS");
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // EXPIRED ends the session in the same way as logout: the alerts
                                // calls run, every key is cleared, the button is restored and
                                // LoginActivity replaces this screen.
                                if (status.equalsIgnoreCase("EXPIRED")) {
                                    Toast.makeText(HomeActivity.this, "Please login again", Toast.LENGTH_LONG).show();
                                    Boolean alerts = prefs.getBoolean("ALERTS", false);
                                    if (alerts) {
                                        try {
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        } catch (IOException e) {
                                        }
                                    }
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.clear();
                                    editor.apply();
                                    finishRefresh();
                                    startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    finish();
                                } else if (status.equalsIgnoreCase("UNAVAILABLE")) {
                                    finishRefresh();
                                    Toast.makeText(HomeActivity.this, "Unable to Update, Please try again later.", Toast.LENGTH_LONG).show();
                                } else if (status.equalsIgnoreCase("ERROR")) {
                                    finishRefresh();
                                    Toast.makeText(HomeActivity.this, "Unable to Update, Please try again later.", Toast.LENGTH_LONG).show();
                                } else if (status.equalsIgnoreCase("SUCCESS")) {
                                    try {
                                        // A missing element 1 throws JSONException, which the
                                        // catch of Exception at the end of this branch turns into
                                        // the generic toast.
                                        JSONObject resultObject = resultObjects.getJSONObject(1);
                                        // One database object serves the whole response. Every
                                        // delete, maxId and insert below is wrapped in its own
                                        // open and close pair, and that pairing is
                                        // repeated for each operation.
                                        AccountDatabase database = new AccountDatabase(HomeActivity.this);
                                        database.open();
                                        // A malformed section is skipped; the remaining sections are still stored
                                        try {
                                            // The statement rows sit two levels down: the first
                                            // object of RecentStatements holds the RecentStatement
                                            // array. If either level is missing, getJSONArray
                                            // throws before deleteAll, so the old rows stay.
                                            JSONArray arr_statements = resultObject.getJSONArray("RecentStatements").getJSONObject(0).getJSONArray("RecentStatement");
                                            database.open();
                                            // The table is emptied before the inserts, so after a
                                            // complete pass it holds only this response's
                                            // statements. An empty array leaves the table empty.
                                            database.deleteAll("EFLRECENTSTATEMENTS");
                                            database.close();
                                            if (arr_statements.length() > 0) {
                                                for (int i = 0; i < arr_statements.length(); i++) {
                                                    JSONObject obj_statement = arr_statements.getJSONObject(i);
                                                    database.open();
                                                    // Each row's ID is one more than the current largest
                                                    // ID, read just before the insert. If maxId returns
                                                    // 3, the new row gets ID 4.
                                                    int maxid = database.maxId("EFLRECENTSTATEMENTS");
                                                    int defmaxid = maxid + 1;
                                                    database.close();
                                                    ContentValues values = new ContentValues();
                                                    values.put("ID", defmaxid);
                                                    // getString throws when a field is absent. That
                                                    // stops the remaining rows of this section, while
                                                    // rows already inserted stay and later sections
                                                    // still run.
                                                    values.put("STATEMENTIDENTIFIER", obj_statement.getString("statementIdentifier"));
                                                    values.put("STATEMENTDATE", obj_statement.getString("statementDate"));
                                                    values.put("CLOSINGBALANCE", obj_statement.getString("closingBalance"));
                                                    values.put("STATEMENTDOWNLOADID", obj_statement.getString("statementDownloadId"));
                                                    database.open();
                                                    database.insert("EFLRECENTSTATEMENTS", values);
                                                    database.close();
                                                }
                                            }
                                        } catch (JSONException ignored) {
                                        }

                                        try {
                                            // Each property row is stored and then its nested
                                            // Services. Each service is stored and then its
                                            // ConsumptionGraphBand titles, with every level
                                            // numbered by the same maxId-plus-one rule.
                                            JSONArray arr_properties = resultObject.getJSONArray("Properties");
                                            database.open();
                                            database.deleteAll("EFLPROPERTIES");
                                            database.deleteAll("EFLSERVICES");
                                            database.deleteAll("EFLCONSUMPTIONGRAPHBAND");
                                            database.close();
                                            if (arr_properties.length() > 0) {
                                                for (int i = 0; i < arr_properties.length(); i++) {
                                                    JSONObject obj_property = arr_properties.getJSONObject(i);
                                                    database.open();
                                                    int maxid = database.maxId("EFLPROPERTIES");
                                                    int defmaxid = maxid + 1;
                                                    database.close();
                                                    ContentValues values = new ContentValues();
                                                    values.put("ID", defmaxid);
                                                    values.put("PROPERTYIDENTIFIER", obj_property.getString("propertyIdentifier"));
                                                    values.put("SHORTADDRESS", obj_property.getString("shortAddress"));
                                                    database.open();
                                                    database.insert("EFLPROPERTIES", values);
                                                    database.close();
                                                    // A property without a Services array throws
                                                    // JSONException here, which ends the Properties
                                                    // section after that property's own row has been
                                                    // stored.
                                                    JSONArray arr_services = obj_property.getJSONArray("Services");
                                                    if (arr_services.length() > 0) {
                                                        for (int ii = 0; ii < arr_services.length(); ii++) {
                                                            JSONObject obj_service = arr_services.getJSONObject(ii);
                                                            database.open();
                                                            int smaxid = database.maxId("EFLSERVICES");
                                                            int sdefmaxid = smaxid + 1;
                                                            database.close();
                                                            ContentValues svalues = new ContentValues();
                                                            svalues.put("ID", sdefmaxid);
                                                            // Service rows are linked to their property through
                                                            // PROPERTYIDENTIFIER, copied from the enclosing
                                                            // property object.
                                                            svalues.put("PROPERTYIDENTIFIER", obj_property.getString("propertyIdentifier"));
                                                            svalues.put("SERVICEIDENTIFIER", obj_service.getString("serviceIdentifier"));
                                                            svalues.put("SERVICETYPE", obj_service.getString("serviceType"));
                                                            svalues.put("INVOICEDUPTO", obj_service.getString("invoicedUpTo"));
                                                            svalues.put("NEXTONSITEMETERREADING", obj_service.getString("nextOnsiteMeterReading"));
                                                            svalues.put("NEXTINVOICEEXPECTED", obj_service.getString("nextInvoiceExpected"));
                                                            svalues.put("DATEAVAILABLE", obj_service.getString("dataAvailable"));
                                                            svalues.put("CONSUMPTIONUNIT", obj_service.getString("consumptionUnits"));
                                                            database.open();
                                                            database.insert("EFLSERVICES", svalues);
                                                            database.close();
                                                            // A service without ConsumptionGraphBand throws here
                                                            // and ends the whole Properties section, not just
                                                            // the current service.
                                                            JSONArray arr_serviceband = obj_service.getJSONArray("ConsumptionGraphBand");
                                                            if (arr_serviceband.length() > 0) {
                                                                for (int iii = 0; iii < arr_serviceband.length(); iii++) {
                                                                    JSONObject obj_sband = arr_serviceband.getJSONObject(iii);
                                                                    database.open();
                                                                    int semaxid = database.maxId("EFLCONSUMPTIONGRAPHBAND");
                                                                    int sedefmaxid = semaxid + 1;
                                                                    database.close();
                                                                    ContentValues sbvalues = new ContentValues();
                                                                    sbvalues.put("ID", sedefmaxid);
                                                                    // Band rows are linked back to their service through
                                                                    // SERVICEIDENTIFIER, read again from the service
                                                                    // object.
                                                                    sbvalues.put("SERVICEIDENTIFIER", obj_service.getString("serviceIdentifier"));
                                                                    sbvalues.put("TITLE", obj_sband.getString("title"));
                                                                    database.open();
                                                                    database.insert("EFLCONSUMPTIONGRAPHBAND", sbvalues);
                                                                    database.close();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (JSONException ignored) {
                                        }

                                        // Menu entries sent by the server decide which features are enabled
                                        try {
                                            // Every flag starts false on each refresh, so a
                                            // feature whose menu entry is absent from this
                                            // response ends up switched off once the flags are
                                            // written.
                                            Boolean changestatementdelivery = false;
                                            Boolean changecontactdetails = false;
                                            Boolean changeaccountalias = false;
                                            Boolean authorisedpeople = false;
                                            Boolean transactionhistory = false;
                                            Boolean upcomingpayments = false;
                                            Boolean newconnection = false;
                                            Boolean moveproperty = false;
                                            Boolean enterelectricityreading = false;
                                            Boolean viewrecentrequests = false;
                                            Boolean accountenquiry = false;
                                            Boolean requestreports = false;
                                            Boolean accountsurvey = false;
                                            // If MenuItems is missing, the exception is caught
                                            // below before any flag is written, so all 13 flags
                                            // keep their previous values and EFLMENU is not
                                            // cleared.
                                            JSONArray arrmenu = resultObject.getJSONArray("MenuItems");
                                            database.open();
                                            database.deleteAll("EFLMENU");
                                            database.close();
                                            if (arrmenu.length() > 0) {
                                                for (int i = 0; i < arrmenu.length(); i++) {
                                                    JSONObject objmenu = arrmenu.getJSONObject(i);
                                                    database.open();
                                                    int mmaxid = database.maxId("EFLMENU");
                                                    int mdefmaxid = mmaxid + 1;
                                                    database.close();
                                                    // parent, target and iconIndex are all required, and
                                                    // a missing one stops the loop. Because the flags
                                                    // are written only after the loop, that also skips
                                                    // the flag update.
                                                    String pname = objmenu.getString("parent");
                                                    String targetpage = objmenu.getString("target");
                                                    String iconindex = objmenu.getString("iconIndex");
                                                    ContentValues mvalues = new ContentValues();
                                                    mvalues.put("ID", mdefmaxid);
                                                    mvalues.put("PARENT", pname);
                                                    mvalues.put("TARGET", targetpage);
                                                    mvalues.put("ICONINDEX", iconindex);
                                                    // Both parent and target are compared without regard
                                                    // to case, and the first matching pair wins. For
                                                    // example, parent "enquiries" with target
                                                    // "account/serviceorderlist" sets
                                                    // viewrecentrequests. Entries with an unknown pair
                                                    // are still stored in EFLMENU but set no flag.
                                                    if (pname.equalsIgnoreCase("Update Your Details") && targetpage.equalsIgnoreCase("Account/StatementDelivery")) {
                                                        changestatementdelivery = true;
                                                    } else if (pname.equalsIgnoreCase("Update Your Details") && targetpage.equalsIgnoreCase("Customer/Details")) {
                                                        changecontactdetails = true;
                                                    } else if (pname.equalsIgnoreCase("Update Your Details") && targetpage.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTALIAS")) {
                                                        changeaccountalias = true;
                                                    } else if (pname.equalsIgnoreCase("Update Your Details") && targetpage.equalsIgnoreCase("Account/Authorised")) {
                                                        authorisedpeople = true;
                                                    } else if (pname.equalsIgnoreCase("Bills and Payments") && targetpage.equalsIgnoreCase("Account/Transaction")) {
                                                        transactionhistory = true;
                                                    } else if (pname.equalsIgnoreCase("Bills and Payments") && targetpage.equalsIgnoreCase("Account/UpcomingPayments")) {
                                                        upcomingpayments = true;
                                                    } else if (pname.equalsIgnoreCase("Enquiries") && targetpage.equalsIgnoreCase("Account/ServiceOrderList")) {
                                                        viewrecentrequests = true;
                                                    } else if (pname.equalsIgnoreCase("Move and Connect") && targetpage.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTNEWPROP")) {
                                                        newconnection = true;
                                                    } else if (pname.equalsIgnoreCase("Move and Connect") && targetpage.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTMOVE")) {
                                                        moveproperty = true;
                                                    } else if (pname.equalsIgnoreCase("Enquiries") && targetpage.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTENQUIRY")) {
                                                        accountenquiry = true;
                                                    } else if (pname.equalsIgnoreCase("Enquiries") && targetpage.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ACCOUNTREPORT")) {
                                                        requestreports = true;
                                                    } else if (pname.equalsIgnoreCase("Enquiries") && targetpage.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|SURVEY")) {
                                                        accountsurvey = true;
                                                    } else if (pname.equalsIgnoreCase("Usage and Metering") && targetpage.equalsIgnoreCase("Account/NewServiceOrder/PORTAL|ELEC1READ")) {
                                                        enterelectricityreading = true;
                                                    }
                                                    database.open();
                                                    database.insert("EFLMENU", mvalues);
                                                    database.close();
                                                }
                                            }
                                            // All 13 flags are written in a single apply, so
                                            // readers never see a mix of old and new flags from
                                            // one response.
                                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("changestatementdelivery", changestatementdelivery.booleanValue());
                                            editor.putBoolean("changecontactdetails", changecontactdetails.booleanValue());
                                            editor.putBoolean("changeaccountalias", changeaccountalias.booleanValue());
                                            editor.putBoolean("authorisedpeople", authorisedpeople.booleanValue());
                                            editor.putBoolean("transactionhistory", transactionhistory.booleanValue());
                                            editor.putBoolean("upcomingpayments", upcomingpayments.booleanValue());
                                            editor.putBoolean("newconnection", newconnection.booleanValue());
                                            editor.putBoolean("moveproperty", moveproperty.booleanValue());
                                            editor.putBoolean("enterelectricityreading", enterelectricityreading.booleanValue());
                                            editor.putBoolean("viewrecentrequests", viewrecentrequests.booleanValue());
                                            editor.putBoolean("accountenquiry", accountenquiry.booleanValue());
                                            editor.putBoolean("requestreports", requestreports.booleanValue());
                                            editor.putBoolean("accountsurvey", accountsurvey.booleanValue());
                                            editor.apply();
                                        } catch (Exception ignored) {

                                        }
                                        try {
                                            // All nine attribute fields are required. A missing
                                            // one, or a missing StatusMessages path, throws
                                            // JSONException. In that case nothing in this block is
                                            // saved, though the tables and flags above are already
                                            // written.
                                            JSONObject attributeObj = resultObject.getJSONObject("attributes");
                                            String accountidentifier = attributeObj.getString("accountIdentifier");
                                            String acname = attributeObj.getString("name");
                                            String hasoverdue = attributeObj.getString("hasOverdue");
                                            String overduebalance = attributeObj.getString("overdueBalance");
                                            String totalowing = attributeObj.getString("totalOwing");
                                            String statementIdentifier = attributeObj.getString("statementIdentifier");
                                            String statementDate = attributeObj.getString("statementDate");
                                            String closingBalance = attributeObj.getString("closingBalance");
                                            String statementDownloadId = attributeObj.getString("statementDownloadId");
                                            // The status messages sit two levels down: the first
                                            // object of StatusMessages holds the
                                            // StatusMessagesItem array.
                                            JSONArray arr_messages = resultObject.getJSONArray("StatusMessages").getJSONObject(0).getJSONArray("StatusMessagesItem");
                                            // These defaults are what the screens show when no
                                            // message with a matching code is present.
                                            // servicerequest uses NONE rather than N/A.
                                            String nextpayment = "N/A";
                                            String nextpaymentvalue = "N/A";
                                            String paymentreceived = "N/A";
                                            String paymentreceivedvalue = "N/A";
                                            String billtype = "N/A";
                                            String billvalue = "N/A";
                                            String servicerequest = "NONE";
                                            String servicerequestvalue = "N/A";
                                            // Messages are applied in order, so when two codes
                                            // fall in the same category the later one wins. For
                                            // example, PAYMENT.NONE followed by PAYMENT.PART ends
                                            // as PAYMENTS RECEIVED.
                                            if (arr_messages.length() > 0) {
                                                for (int i = 0; i < arr_messages.length(); i++) {
                                                    JSONObject obj_message = arr_messages.getJSONObject(i);
                                                    String code = obj_message.getString("code");
                                                    if (code.equalsIgnoreCase("BILL.EMAIL")) {
                                                        billtype = "BILL EMAILED TO";
                                                        billvalue = obj_message.getString("value");
                                                    } else if (code.equalsIgnoreCase("BILL.POSTED")) {
                                                        billtype = "BILL POSTED TO";
                                                        billvalue = obj_message.getString("value");
                                                    } else if (code.equalsIgnoreCase("BILL.MULT")) {
                                                        billtype = "BILL DELIVERY";
                                                        billvalue = obj_message.getString("value");
                                                    } else if (code.equalsIgnoreCase("PAYMENT.FULL")) {
                                                        paymentreceived = "PAYMENTS RECEIVED";
                                                        paymentreceivedvalue = obj_message.getString("value") + " since last statement";
                                                    } else if (code.equalsIgnoreCase("PAYMENT.PART")) {
                                                        paymentreceived = "PAYMENTS RECEIVED";
                                                        paymentreceivedvalue = obj_message.getString("value") + " since last statement";
                                                    } else if (code.equalsIgnoreCase("PAYMENT.NONE")) {
                                                        paymentreceived = "NO PAYMENTS RECEIVED";
                                                        paymentreceivedvalue = "Since last statement";
                                                    } else if (code.equalsIgnoreCase("NEXTPAYMENT.OVERDUE")) {
                                                        nextpayment = "ACCOUNT OVERDUE";
                                                        nextpaymentvalue = "Pay " + obj_message.getString("value") + " today";
                                                    } else if (code.equalsIgnoreCase("NEXTPAYMENT.NONE")) {
                                                        nextpayment = "NO PAYMENTS DUE";
                                                        nextpaymentvalue = "Thank you";
                                                    } else if (code.equalsIgnoreCase("NEXTPAYMENT.NO.PAYONTIME")) {
                                                        nextpayment = "NEXT PAYMENT";
                                                        nextpaymentvalue = obj_message.getString("value");
                                                    } else if (code.contains("NEXTPAYMENT.")) {
                                                        nextpayment = "ACCOUNT DUE";
                                                        nextpaymentvalue = "Pay " + obj_message.getString("value");
                                                    } else if (code.equalsIgnoreCase("SERVICEORDER.RECENT")) {
                                                        servicerequest = "RECENT";
                                                        servicerequestvalue = obj_message.getString("value");
                                                    } else if (code.equalsIgnoreCase("SERVICEORDER.OPEN")) {
                                                        servicerequest = "OPEN";
                                                        servicerequestvalue = obj_message.getString("value");
                                                    }
                                                }
                                            }
                                            // The time is formatted with the default date-time
                                            // format of the device. refreshIfStale and
                                            // updateLastUpdatedText later read this same string
                                            // back, and it falls back to an empty string if
                                            // formatting fails.
                                            String lastupdate = null;
                                            try {
                                                lastupdate = "";
                                                DateFormat df = DateFormat.getDateTimeInstance();
                                                lastupdate = df.format(Calendar.getInstance().getTime());
                                            } catch (Exception e) {
                                            }
                                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("accountIdentifier", accountidentifier);
                                            editor.putString("name", acname);
                                            editor.putString("hasOverdue", hasoverdue);
                                            editor.putString("overdueBalance", overduebalance);
                                            editor.putString("totalOwing", totalowing);
                                            editor.putString("statementIdentifier", statementIdentifier);
                                            editor.putString("statementDate", statementDate);
                                            editor.putString("closingBalance", closingBalance);
                                            editor.putString("statementDownloadId", statementDownloadId);
                                            editor.putString("billtype", billtype);
                                            editor.putString("billvalue", billvalue);
                                            editor.putString("paymentreceived", paymentreceived);
                                            editor.putString("paymentreceivedvalue", paymentreceivedvalue);
                                            editor.putString("nextpayment", nextpayment);
                                            editor.putString("nextpaymentvalue", nextpaymentvalue);
                                            editor.putString("servicerequest", servicerequest);
                                            editor.putString("servicerequestvalue", servicerequestvalue);
                                            // LOADED is set only here, after a successful parse of
                                            // the attributes. The cached account fields and LOADED
                                            // are applied together in this one write.
                                            editor.putBoolean("LOADED", true);
                                            editor.putString("lastupdate", lastupdate);
                                            editor.apply();
                                            // finishRefresh runs after apply. The new values are
                                            // readable in memory right away, so the tab it
                                            // rebuilds shows them.
                                            finishRefresh();
                                        } catch (JSONException ex) {
                                            // A missing attribute or status-message field lands
                                            // here. The tables and flags already rewritten above
                                            // are kept.
                                            finishRefresh();
                                            Toast.makeText(HomeActivity.this, "Unable to Update, Please try again later.", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception ex) {
                                        finishRefresh();
                                        Toast.makeText(HomeActivity.this, "Unable to Update, Please try again later.", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // A STATUS outside the four known values keeps the cached data
                                    // and only shows a toast.
                                    finishRefresh();
                                    Toast.makeText(HomeActivity.this, "Unable to Update, Please try again later.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (JSONException | IOException e) {
                        // Reached when the body cannot be read, is not a JSON array or element 0
                        // has no STATUS.
                        // The toast is posted to the UI thread because this catch runs on the
                        // callback's thread.
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishRefresh();
                                Toast.makeText(HomeActivity.this, "Unable to Update, Please try again later.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The shared ending for every refresh outcome. It re-enables the button, rebuilds the current
     * tab so it reads the latest preferences, dismisses the spinner if one exists and recomputes
     * the banner.
     */
    private void finishRefresh() {
        hideRefreshing();
        showTab(currentTab);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        updateLastUpdatedText();
    }
    /**
     * Called from onResume. It shows the last-update banner and starts a refresh when delta.getMinutes() is
     * above 30. Between 15 and 30 only the banner appears, and at 15 or below the banner is
     * hidden.
     */
    public void refreshIfStale(){
        try {
            // Both the stored time and the current time come from DateFormat.getDateTimeInstance
            // and are read back with the same medium date-time style. Any exception from parsing or comparing
            // lands in the catch, which hides the banner and starts no refresh.
            DateTimeFormatter format = DateTimeFormat.mediumDateTime();
            String now = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
            String lastUpdate = prefs.getString("lastupdate", "");
            DateTime lastUpdateTime = format.parseDateTime(lastUpdate);
            DateTime nowTime = format.parseDateTime(now);
            Minutes delta = Minutes.minutesBetween(lastUpdateTime, nowTime);
            // delta.getMinutes() is compared with 15, 60 and 1440 and shown as minutes. For example, 45
            // gives "45 minutes ago" and, being above 30, also starts a refresh.
            if (delta.getMinutes() > 15) {
                if (delta.getMinutes() < 60) {
                    lastUpdateLayout.setVisibility(View.VISIBLE);
                    lastUpdateText.setText("Last Updated: " + delta.getMinutes() + " minutes ago");
                } else if (delta.getMinutes() < 1440) {
                    Hours hours = Hours.hoursBetween(lastUpdateTime, nowTime);
                    lastUpdateLayout.setVisibility(View.VISIBLE);
                    if (hours.getHours() == 1) {
                        lastUpdateText.setText("Last Updated: " + hours.getHours() + " hour ago");
                    } else {
                        lastUpdateText.setText("Last Updated: " + hours.getHours() + " hours ago");
                    }
                } else {
                    // At 1440 or more, the stored string itself is shown instead of a relative
                    // time.
                    lastUpdateLayout.setVisibility(View.VISIBLE);
                    lastUpdateText.setText("Last Updated: " + lastUpdate);
                }
                // This check applies to all three branches above, so any age above 30 triggers a
                // refresh, including the hour and raw-date cases.
                if (delta.getMinutes() > 30) {
                    startRefresh();
                }
            } else {
                lastUpdateLayout.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
            lastUpdateLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Uses the same thresholds and text as refreshIfStale but never calls startRefresh. That is
     * why finishRefresh can call it after every refresh without starting another one.
     */
    public void updateLastUpdatedText() {
        try {
            DateTimeFormatter format = DateTimeFormat.mediumDateTime();
            String now = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
            String lastUpdate = prefs.getString("lastupdate", "");
            DateTime lastUpdateTime = format.parseDateTime(lastUpdate);
            DateTime nowTime = format.parseDateTime(now);
            Minutes delta = Minutes.minutesBetween(lastUpdateTime, nowTime);
            // At 15 or below the banner is hidden. For example, right after a successful refresh
            // the age is about 0, so the banner disappears.
            if (delta.getMinutes() > 15) {
                if (delta.getMinutes() < 60) {
                    lastUpdateLayout.setVisibility(View.VISIBLE);
                    lastUpdateText.setText("Last Updated: " + delta.getMinutes() + " minutes ago");

                } else if (delta.getMinutes() < 1440) {
                    Hours hours = Hours.hoursBetween(lastUpdateTime, nowTime);
                    lastUpdateLayout.setVisibility(View.VISIBLE);
                    if (hours.getHours() == 1) {
                        lastUpdateText.setText("Last Updated: " + hours.getHours() + " hour ago");
                    } else {
                        lastUpdateText.setText("Last Updated: " + hours.getHours() + " hours ago");
                    }

                } else {
                    lastUpdateLayout.setVisibility(View.VISIBLE);
                    lastUpdateText.setText("Last Updated: " + lastUpdate);
                }
            } else {
                lastUpdateLayout.setVisibility(View.GONE);
            }

        } catch (Exception ignored) {
            // A missing or unreadable stored time hides the banner rather than showing a wrong
            // age.
            lastUpdateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only the request raised by confirmDownload is handled. When the first result is granted, the
     * spinner is shown and the download starts. A denial or an empty result does nothing, so no
     * spinner is left open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    progressDialog = null;
                    progressDialog = new ProgressDialog(HomeActivity.this);
                    progressDialog.setMessage("Downloading ...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    downloadStatement();
                }
            }
            break;
        }
    }

    /**
     * Downloads the last statement. statementDownloadId, cached by the last refresh, selects the
     * statement on the server, and statementIdentifier names the local file. Called only after
     * progressDialog is shown, because every outcome dismisses it.
     */
    private void downloadStatement() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String emailaddress = prefs.getString("EMAILADDRESS", "");
        String statementIdentifier = prefs.getString("statementIdentifier", "");
        String statementDownloadId = prefs.getString("statementDownloadId", "");
        String deviceid = prefs.getString("DEVICEID", "");
        String token = prefs.getString("token", "");
        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30L, TimeUnit.SECONDS);
        client.setReadTimeout(30L, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://apps.provider.example:18082/v10/downloadbill.php").newBuilder();
        urlBuilder.addQueryParameter("email", emailaddress);
        urlBuilder.addQueryParameter("deviceid", deviceid);
        urlBuilder.addQueryParameter("statementid", statementDownloadId);
        String url = urlBuilder.build().toString();
        Request request = new Request.Builder()
                .header("token", token)
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // The outer runOnUiThread posts a second runOnUiThread. The result is that the
                // spinner is dismissed and the toast is shown on the UI thread.
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                Toast.makeText(HomeActivity.this, "Unable to Download, Please try again later.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // When isSuccessful() is false, the body is not read and a non-cancelable dialog reports the
                // failure.
                if (!response.isSuccessful()) {
                    response.body().close();
                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            new AlertDialog.Builder(HomeActivity.this)
                                    .setMessage("Unable to Download, Please try again later.").setTitle("Oooopss...")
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
                    // The file name comes from the cached statement identifier. For example,
                    // identifier ABC123 gives ABC123.pdf, so downloading the same statement again
                    // reuses the same path.
                    String newFileName = statementIdentifier + ".pdf";
                    try {

                        // The file goes into the app's external cache directory. The response body
                        // is written through the sink, which is closed before file.length() is
                        // read, so the registered size covers the written bytes.
                        final File file = new File(getExternalCacheDir(), newFileName);
                        BufferedSink sink = Okio.buffer(Okio.sink(file));
                        try {
                            sink.writeAll(response.body().source());
                        } finally {
                            sink.close();
                        }

                        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        if (dm != null) {
                            // Registers the already-written file with DownloadManager. The title
                            // and description are both the file name, the type is application/pdf,
                            // media scanning is allowed and a completion notification is shown.
                            dm.addCompletedDownload(file.getName(), file.getName(), true, "application/pdf", file.getAbsolutePath(), file.length(), true);
                        } else {
                            // Without a DownloadManager the viewer is not opened. The return skips
                            // the success branch below, so the user sees only the error.
                            HomeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    new AlertDialog.Builder(HomeActivity.this)
                                            .setMessage("Unable to Download, Please try again later.").setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            }).show();
                                }
                            });
                            return;
                        }
                        // On success a toast is shown, and BillViewActivity opens with the
                        // absolute path and file name as the pdfURL and pdfFileName extras.
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                Toast.makeText(HomeActivity.this, "Statement has been saved in the Downloads Folder.", Toast.LENGTH_LONG).show();
                                Intent i = new Intent(HomeActivity.this, BillViewActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("pdfURL", file.getAbsolutePath());
                                bundle.putString("pdfFileName", newFileName);
                                i.putExtras(bundle);
                                startActivity(i);
                                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                            }
                        });
                    } catch (IOException e) {
                        // An IOException while writing the file or reading the body shows the same
                        // download error. The partly written file is left in the cache directory.
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                new AlertDialog.Builder(HomeActivity.this)
                                        .setMessage("Unable to Download, Please try again later.").setTitle("Oooopss...")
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
     * Asks before downloading. On API 33 and newer it checks READ_MEDIA_IMAGES, on older versions
     * WRITE_EXTERNAL_STORAGE. If the permission is missing, the request is raised with code 14 and
     * the download resumes in onRequestPermissionsResult instead of here.
     */
    public void confirmDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Would you like to download your Last Statement?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hideKeyboard();
                        //Check permission
                        int hasWriteExternalStoragePermission;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(HomeActivity.this,
                                    Manifest.permission.READ_MEDIA_IMAGES);
                        } else {
                            hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(HomeActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, permissionRequestCode);
                            } else{
                                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                        } else {
                            // With the permission already held, the spinner is created first and
                            // then the download starts, following the same order as the permission
                            // callback.
                            progressDialog = null;
                            progressDialog = new ProgressDialog(HomeActivity.this);
                            progressDialog.setMessage("Downloading ...");
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            downloadStatement();
                        }

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks before logging out. Yes hides the keyboard, shows the Logging Out spinner and calls
     * logout, which dismisses that spinner on every outcome. No only closes the prompt.
     */
    public void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to logout?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hideKeyboard();
                        progressDialog = null;
                        progressDialog = new ProgressDialog(HomeActivity.this);
                        progressDialog.setMessage("Logging Out ...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        logout();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Disables the refresh button and swaps its icon for a progress bar. hideRefreshing is its
     * exact reverse and is run by finishRefresh.
     */
    public void showRefreshing() {
        refreshButton.setClickable(false);
        refreshButton.setFocusable(false);
        refreshIcon.setVisibility(View.GONE);
        refreshProgress.setVisibility(View.VISIBLE);
    }

    /**
     * getCurrentFocus returns null when no view has focus. The resulting exception is swallowed,
     * so the calls in this activity that hide the keyboard never fail because of it.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    public void hideRefreshing() {
        refreshButton.setClickable(true);
        refreshButton.setFocusable(true);
        refreshIcon.setVisibility(View.VISIBLE);
        refreshProgress.setVisibility(View.GONE);
    }

    /**
     * Each call creates a new fragment instance, so the tab re-reads the current preferences and
     * tables. currentTab is stored before the switch, and an index other than 0, 1 or 2 returns
     * without changing the fragment.
     */
    public void showTab(int tab) {
        currentTab = tab;
        Fragment f = null;
        switch (tab) {
            case 0:
                f = new DashboardFragment();
                break;
            case 1:
                f = new MyAccountFragment();
                break;
            case 2:
                f = new EnquiriesFragment();
                break;
            default:
                return;
        }

        // The new fragment is placed in R.id.container through a fragment transaction, replacing
        // whatever that container held.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
    }

    /**
     * progressDialog is null until the first spinner is created, so this check keeps a stray
     * callback from dereferencing null.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
