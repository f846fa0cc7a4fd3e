/*
 * Lists the accounts linked to the signed-in user, fetching them from a remote account list
 * service. onCreate binds the views and adapter, then reloadAccounts puts the screen into a
 * loading state and loadAccounts sends an OkHttp request built from the email, device id and token
 * stored in default shared preferences. The asynchronous callback moves back to the UI thread,
 * where the JSON status decides between sending the user to login, showing the retry error state,
 * or filling the rows and rewriting the local table of accessible account identifiers. The retry
 * button, a right swipe on the list, the back key and the home arrow either reload or close the
 * screen.
 */
package com.taldanex.noqu.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import app.accounts.AccountSwitchAdapter;
import model.AccountRow;
import app.core.AccountDatabase;
import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchAccountActivity extends AppCompatActivity {
    /**
     * Rows shown on screen, handed to the adapter in onCreate; filled only on the UI thread inside
     * the response handler and cleared on reload and on error.
     */
    ArrayList<AccountRow> accounts = new ArrayList<>();
    private AccountSwitchAdapter adapter;
    ListView listView;
    ScrollView emptyView;
    private ProgressBar progressBar;
    private Button retryButton;
    private TextView errorMessageView;

    /**
     * Sets the action bar title and up arrow, then attaches a touch listener to the list so a
     * right swipe hides the keyboard and closes the screen with the same slide animation as back.
     */
    private void initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getResources().getString(R.string.switchaccount));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActivityThemeHelper.applyStatusBarColor(this);
        findViewById(R.id.listviewaccounts).setOnTouchListener(new ListTouchCallback(SwitchAccountActivity.this) {
            @Override
            public void onSwipeRight() {
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });
    }

    /**
     * Resets to the loading state by emptying the rows, showing the spinner and hiding retry and
     * the error message, then starts the request; it relies on the views bound in onCreate.
     */
    private void reloadAccounts() {
        accounts.clear();
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        errorMessageView.setVisibility(View.GONE);
        loadAccounts();
    }

    private void loadAccounts() {
        // Missing preference values fall back to empty strings, so the request is still sent with
        // an empty email, device id or token.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SwitchAccountActivity.this);
        String emailaddress = prefs.getString("EMAILADDRESS", "");
        String deviceid = prefs.getString("DEVICEID", "");
        String token = prefs.getString("token", "");

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);

        // OkHttp tries MODERN_TLS first and falls back to COMPATIBLE_TLS if that handshake fails.
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        // Query parameters are added through the builder so they are percent-encoded, e.g. a "+"
        // in the email is escaped.
        HttpUrl.Builder url = HttpUrl.parse("https://api.service.example:18082/v10/accountlist.php")
                .newBuilder();
        url.addQueryParameter("email", emailaddress);
        url.addQueryParameter("deviceid", deviceid);
        String requestUrl = url.build().toString();
        Request request = new Request.Builder()
                .header("token", token)
                .url(requestUrl).build();
        // enqueue runs the call on an OkHttp background thread, so both callbacks touch views only
        // through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showErrorState();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // isSuccessful means a 2xx code; any other code closes the body and shows the
                // error state.
                if (response.isSuccessful()) {
                    String jsonResp = "";
                    try {
                        jsonResp = response.body().string();
                        // Expected shape: element 0 is an object holding STATUS and element 1 is
                        // the array of accounts. A missing element or key throws JSONException,
                        // which is caught below and shows the error state.
                        JSONArray jsonArray = new JSONArray(jsonResp);
                        //parse whether success or not
                        final String status = jsonArray.getJSONObject(0).getString("STATUS");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Statuses are compared case-insensitively; any value other than
                                // EXPIRED, UNAVAILABLE, ERROR or SUCCESS falls through to the
                                // error state.
                                if (status.equalsIgnoreCase("EXPIRED")) {
                                    Toast.makeText(SwitchAccountActivity.this, "Please login again", Toast.LENGTH_LONG).show();
                                    // The Firebase alerts topic is left only when the ALERTS flag
                                    // was set; an IOException from deleting the instance id is
                                    // ignored so the logout carries on.
                                    boolean alerts = prefs.getBoolean("ALERTS", false);
                                    if (alerts) {
                                        try {
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        } catch (IOException e) {

                                        }
                                    }
                                    SharedPreferences.Editor editPrefs = prefs.edit();
                                    // Clears every stored preference, not only the token, before
                                    // handing over to LoginActivity.
                                    editPrefs.clear();
                                    editPrefs.apply();

                                    startActivity(new Intent(SwitchAccountActivity.this, LoginActivity.class));
                                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    finish();
                                } else if (status.equalsIgnoreCase("UNAVAILABLE") || status.equalsIgnoreCase("ERROR")) {
                                    showErrorState();
                                } else if (status.equalsIgnoreCase("SUCCESS")) {
                                    //fetch the accounts registered against this user
                                    try {
                                        // The accounts array is parsed on the UI thread, inside
                                        // this Runnable.
                                        JSONArray array = jsonArray.getJSONArray(1);
                                        AccountDatabase databaseHandler = new AccountDatabase(SwitchAccountActivity.this);
                                        databaseHandler.initTables();
                                        databaseHandler.open();
                                        //clear the table with old accounts
                                        databaseHandler.deleteAll("EFLACCESSIBLEACCOUNTS");
                                        databaseHandler.close();
                                        if (array.length() > 0) {
                                            for (int x = 0; x < array.length(); x++) {
                                                JSONObject accountObject = array.getJSONObject(x);
                                                JSONObject accountattributesobject = accountObject.getJSONObject("attributes");
                                                String tkaccountidentifier = accountattributesobject.getString("accountIdentifier");
                                                String tkaccountlabel = accountattributesobject.getString("accountName");
                                                String tkhasoverdue = accountattributesobject.getString("hasOverdue");
                                                String tkoverdue = accountattributesobject.getString("overdueAmount");
                                                String tktotalowing = accountattributesobject.getString("totalOwing");
                                                JSONObject laststatementobject = accountObject.getJSONObject("LastStatement");
                                                String statementdate = laststatementobject.getString("statementDate");
                                                String closingbalance = laststatementobject.getString("closingBalance");

                                                String formowingtitle = "";
                                                String formowingsubtitle = "";
                                                String formbalance = "";
                                                String formpayments = "";
                                                String formoverduestatus = "";

                                                // Credit is detected by any "-" in the closing
                                                // balance. E.g. closingBalance "-120.50" and
                                                // totalOwing "-120.50" give "120.50 CR" for both
                                                // balance and payments, the title "Account in
                                                // Credit", and an empty subtitle and overdue status.
                                                if (closingbalance.contains("-")) {
                                                    formbalance = closingbalance.replace("-", "") + " CR";
                                                    formowingtitle = "Account in Credit";
                                                    formowingsubtitle = "";
                                                    formpayments = tktotalowing.replace("-", "") + " CR";
                                                    formoverduestatus = "";
                                                } else {
                                                    // hasOverdue arrives as a string; "true" in any case
                                                    // selects the overdue texts, e.g. "TRUE" gives "If
                                                    // paid today" and "Please pay now".
                                                    if (tkhasoverdue.equalsIgnoreCase("true")) {
                                                        formowingsubtitle = "If paid today";
                                                        formoverduestatus = "Please pay now";
                                                    } else {
                                                        formowingsubtitle = "No payments due ";
                                                        formoverduestatus = "Nothing overdue";
                                                    }
                                                    formowingtitle = "TOTAL OWING";
                                                    formbalance = closingbalance;
                                                    formpayments = tktotalowing;
                                                }

                                                // The loop index x is passed as the row's first
                                                // value, so those values run from 0 to n-1 in server
                                                // order.
                                                accounts.add(new AccountRow(x, tkaccountlabel, tkaccountidentifier, formbalance, statementdate,
                                                        formowingtitle, formpayments, formowingsubtitle, tkoverdue, formoverduestatus));

                                                //save to database
                                                databaseHandler.open();
                                                // Each row's ID is one above what maxId reports at
                                                // that moment, e.g. a reported 3 gives 4; the
                                                // database is opened and closed around each read and
                                                // each insert.
                                                int newid = databaseHandler.maxId("EFLACCESSIBLEACCOUNTS");
                                                newid = newid + 1;
                                                databaseHandler.close();

                                                ContentValues values = new ContentValues();
                                                values.put("ID", newid);
                                                values.put("ACCOUNTIDENTIFIER", tkaccountidentifier);

                                                databaseHandler.open();
                                                databaseHandler.insert("EFLACCESSIBLEACCOUNTS", values);
                                                databaseHandler.close();
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any exception while parsing or saving leads to the error
                                        // state, and return skips the list and empty view update
                                        // below.
                                        showErrorState();
                                        return;
                                    }

                                    // A SUCCESS response with zero accounts shows the empty view
                                    // rather than the error state.
                                    if(accounts.size()>0) {
                                        progressBar.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.GONE);
                                        // The adapter is notified only after the whole array is
                                        // parsed, so the list updates once.
                                        adapter.notifyDataSetChanged();
                                    } else{
                                        progressBar.setVisibility(View.GONE);
                                        listView.setEmptyView(emptyView);
                                        emptyView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    //status is other than success
                                    showErrorState();
                                }
                            }
                        });
                    } catch (JSONException | IOException e) {
                        //something went wrong with the json response
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showErrorState();
                            }
                        });
                    }
                } else {
                    // Request not successful
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorState();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shared end state for network failure, a non-2xx code, bad JSON and failing statuses: the
     * spinner is hidden, retry and the message are shown, and the rows are cleared.
     */
    private void showErrorState() {
        accounts.clear();
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        errorMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * getCurrentFocus returns null when no view has focus; the resulting exception is swallowed so
     * closing the screen goes on.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {

        }
    }

    /**
     * Retry runs the full reload, which resets the views before a new request.
     */
    void setupRetryButton() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadAccounts();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switchaccount);
        listView = findViewById(R.id.listviewaccounts);
        emptyView = findViewById(android.R.id.empty);
        progressBar = findViewById(R.id.progress);
        retryButton = findViewById(R.id.btnRetry);
        errorMessageView = findViewById(R.id.errorMessage);

        // The list view gets the animation wrapper rather than the adapter itself; setAbsListView
        // ties the wrapper to the list so rows animate in from the bottom, after a 300 ms initial
        // delay.
        adapter = new AccountSwitchAdapter(SwitchAccountActivity.this, accounts);

        SwingBottomInAnimationAdapter animCardArrayAdapter = new SwingBottomInAnimationAdapter(adapter);
        animCardArrayAdapter.setAbsListView(listView);
        animCardArrayAdapter.getViewAnimator().setInitialDelayMillis(300);

        listView.setClipToPadding(false);
        listView.setDivider(null);

        Resources resources = this.getResources();
        // Dip values are converted to pixels for the display density, e.g. at density 2.0 the 8 dp
        // divider spacing becomes 16 px and the 12 dp padding 24 px.
        listView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics()));
        listView.setFadingEdgeLength(0);
        listView.setFitsSystemWindows(true);
        int paddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());
        listView.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setAdapter(animCardArrayAdapter);

        // Views and adapter must be set up before reloadAccounts, which changes their visibility
        // and later notifies the adapter.
        initToolbar();
        setupRetryButton();
        reloadAccounts();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen with the slide animation and still passes the event to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The up arrow behaves like back and reports the event as handled.
        if (itemId == android.R.id.home) { //same as back button
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
