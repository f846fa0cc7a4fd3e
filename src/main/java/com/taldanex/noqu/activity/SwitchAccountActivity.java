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

import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import h4.e_2;
import h4.k_2;
import h4.q_2;
import h4.t_2;
import h4.v_2;
import h4.x_2;

import a4.a_2;
import app.accounts.AccountSwitchAdapter;
import models.AccountRow;
import utils.AccountDatabase;
import utils.ListTouchCallback;
import utils.ActivityThemeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchAccountActivity extends c.b_2 {
    ArrayList<AccountRow> accounts = new ArrayList<>();
    private AccountSwitchAdapter adapter;
    ListView listView;
    ScrollView emptyView;
    private ProgressBar progressBar;
    private Button retryButton;
    private TextView errorMessageView;

    private void initToolbar() {
        G((Toolbar) findViewById(R.id.toolbar));
        z().u(getResources().getString(R.string.switchaccount));
        z().s(true);
        ActivityThemeHelper.apply(this);
        findViewById(R.id.listviewaccounts).setOnTouchListener(new ListTouchCallback(SwitchAccountActivity.this) {
            @Override
            public void onSwipeRight() {
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });
    }

    private void reloadAccounts() {
        accounts.clear();
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        errorMessageView.setVisibility(View.GONE);
        loadAccounts();
    }

    private void loadAccounts() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SwitchAccountActivity.this);
        String emailaddress = prefs.getString("EMAILADDRESS", "");
        String deviceid = prefs.getString("DEVICEID", "");
        String token = prefs.getString("token", "");

        t_2 client = new t_2();
        client.E(30, TimeUnit.SECONDS);
        client.F(30, TimeUnit.SECONDS);

        client.D(Arrays.asList(k_2.f, k_2.g));

        q_2.b_2 url = q_2.u("https://api.service.example:18082/v10/accountlist.php")
                .t();
        url.a("email", emailaddress);
        url.a("deviceid", deviceid);
        String jsonData = url.b().toString();
        v_2 request = new v_2.b_2()
                .h("token", token)
                .l(jsonData).g();
        client.C(request).d(new e_2() {
            @Override
            public void a(v_2 call, IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showErrorState();
                    }
                });
            }

            @Override
            public void b(x_2 response) throws IOException {
                if (response.s()) {
                    String jsonResp = "";
                    try {
                        jsonResp = response.k().R();
                        JSONArray jsonArray = new JSONArray(jsonResp);
                        //parse whether success or not
                        final String status = jsonArray.getJSONObject(0).getString("STATUS");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (status.equalsIgnoreCase("EXPIRED")) {
                                    Toast.makeText(SwitchAccountActivity.this, "Please login again", Toast.LENGTH_LONG).show();
                                    boolean ALERTS = prefs.getBoolean("ALERTS", false);
                                    if (ALERTS) {
                                        try {
                                            FirebaseMessaging.d().l("alerts");
                                            FirebaseInstanceId.j().e();
                                        } catch (IOException e) {

                                        }
                                    }
                                    SharedPreferences.Editor editPrefs = prefs.edit();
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
                                        JSONArray array = jsonArray.getJSONArray(1);
                                        AccountDatabase databaseHandler = new AccountDatabase(SwitchAccountActivity.this);
                                        databaseHandler.createDatabase();
                                        if (array.length() > 0) {
                                            databaseHandler.open();
                                            //clear the table with old accounts
                                            databaseHandler.clearTable("EFLACCESSIBLEACCOUNTS");
                                            databaseHandler.close();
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

                                                String formalocktitle = "";
                                                String formalocksubtitle = "";
                                                String formbalance = "";
                                                String formpayments = "";
                                                String formoverduestatus = "";

                                                if (closingbalance.contains("-")) {
                                                    formbalance = closingbalance.replace("-", "") + " CR";
                                                    formalocktitle = "Account in Credit";
                                                    formalocksubtitle = "";
                                                    formpayments = tktotalowing.replace("-", "") + " CR";
                                                    formoverduestatus = "";
                                                } else {
                                                    if (tkhasoverdue.equalsIgnoreCase("true")) {
                                                        formalocksubtitle = "If paid today";
                                                        formoverduestatus = "Please pay now";
                                                    } else {
                                                        formalocksubtitle = "No payments due ";
                                                        formoverduestatus = "Nothing overdue";
                                                    }
                                                    formalocktitle = "TOTAL OWING";
                                                    formbalance = closingbalance;
                                                    formpayments = tktotalowing;
                                                }

                                                accounts.add(new AccountRow(x, tkaccountlabel, tkaccountidentifier, formbalance, statementdate,
                                                        formalocktitle, formpayments, formalocksubtitle, tkoverdue, formoverduestatus));

                                                //save to database
                                                databaseHandler.open();
                                                int newid = databaseHandler.getLastId("EFLACCESSIBLEACCOUNTS");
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
                                        showErrorState();
                                    }

                                    if(accounts.size()>0) {
                                        progressBar.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.GONE);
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
                    } catch (JSONException e) {
                        //something went wrong with the json response
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showErrorState();
                            }
                        });
                    }
                } else {
                    // Request not successful
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showErrorState();
                        }
                    });
                }
            }
        });
    }

    private void showErrorState() {
        accounts.clear();
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        errorMessageView.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {

        }
    }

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
        listView = (ListView) findViewById(R.id.listviewaccounts);
        emptyView = (ScrollView) findViewById(android.R.id.empty);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        retryButton = (Button) findViewById(R.id.btnRetry);
        errorMessageView = (TextView) findViewById(R.id.errorMessage);

        adapter = new AccountSwitchAdapter(SwitchAccountActivity.this, accounts);

        a_2 animCardArrayAdapter = new a_2(adapter);
        animCardArrayAdapter.d(listView);
        animCardArrayAdapter.g().e(300);

        ListView mlistView = listView;
        mlistView.setClipToPadding(false);
        mlistView.setDivider(null);

        Resources resources = this.getResources();
        mlistView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics()));
        mlistView.setFadingEdgeLength(0);
        mlistView.setFitsSystemWindows(true);
        int paddingValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());
        mlistView.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
        mlistView.setScrollBarStyle(0x02000000);
        mlistView.setAdapter(animCardArrayAdapter);

        initToolbar();
        setupRetryButton();
        reloadAccounts();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
