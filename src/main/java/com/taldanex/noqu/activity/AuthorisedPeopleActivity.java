/*
 * Shows the authorised people for the active account, fetched from a remote service and shown in
 * an animated list. onCreate finds the views, wraps the shared list in the adapters, sets up the
 * toolbar and retry button, and then calls reload. reload resets the list and the progress and
 * error views, then loadAuthorisedPeople sends an HTTP GET on a background thread. The callback
 * parses a JSON array whose first element holds a status and whose second holds the people, and
 * posts every UI change through runOnUiThread. An EXPIRED status wipes the stored preferences and
 * opens the login screen, while other failures end in showRetry, whose button calls reload again.
 */
package com.taldanex.noqu.activity;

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

import app.accounts.AuthorisedPeopleAdapter;
import model.AuthorisedPerson;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

public class AuthorisedPeopleActivity extends AppCompatActivity {

    /**
     * Wraps the authorisedPeople list itself, so rows only appear after notifyDataSetChanged is
     * called on it once the list is filled.
     */
    private AuthorisedPeopleAdapter adapter;
    private TextView errorMessage;
    private Button retryButton;
    private ProgressBar progressBar;
    /**
     * Filled only inside the UI-thread runnable of the response callback, and emptied by reload
     * and showRetry, so the adapter and the network code never change it from different threads.
     */
    ArrayList<AuthorisedPerson> authorisedPeople = new ArrayList<>();
    ListView listView;
    ScrollView emptyView;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getResources().getString(R.string.authorisedpeople));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);

        // A right swipe on the list closes the screen with the same slide animation as Back and
        // Up.
        findViewById(R.id.listviewauthorisedpeople)
                .setOnTouchListener(new ListTouchCallback(this) {

                    @Override
                    public void onSwipeRight() {

                        finish();
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

                    }

                });
    }

    private void reload() {

        // The success path appends rows, so clearing first stops a retry from listing each person
        // twice.
        authorisedPeople.clear();

        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        errorMessage.setVisibility(View.GONE);

        loadAuthorisedPeople();
    }

    private void loadAuthorisedPeople() {

        // Missing keys read as empty strings, and the request is still sent with those empty
        // values.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String email = prefs.getString("EMAILADDRESS", "");
        String accountNumber = prefs.getString("ACTIVEACCESSIBLEACCOUNTS", "");
        String deviceid = prefs.getString("DEVICEID", "");
        String token = prefs.getString("token", "");

        // A new client is built for every load, with 30-second connect and read timeouts, and is
        // limited to the modern and compatible TLS specs.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30L, TimeUnit.SECONDS);
        client.setReadTimeout(30L, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://apps.provider.example:18082/v10/authorisedusers.php").newBuilder();
        urlBuilder.addQueryParameter("email", email);
        urlBuilder.addQueryParameter("deviceid", deviceid);
        urlBuilder.addQueryParameter("accountidentifier", accountNumber);

        String url = urlBuilder.build().toString();

        // The session token travels as a request header, not in the URL.
        Request request = new Request.Builder()
                .header("token", token)
                .url(url)
                .build();

        // enqueue returns at once and calls back on a background thread, which is why every view
        // change below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request failedRequest, final IOException e) {

                runOnUiThread(new Runnable() {

                    public void run() {

                        showRetry();
                    }

                });

            }

            @Override
            public void onResponse(Response httpResponse) throws IOException {

                if (!httpResponse.isSuccessful()) {
                    // Closing the unread body releases the connection before the retry view is
                    // shown.
                    httpResponse.body().close();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            showRetry();
                        }
                    });

                } else {

                    try {

                        final String jsonData = httpResponse.body().string();
                        // The expected shape is [{"STATUS": ...}, [{"name", "emailAddress",
                        // "authority"}, ...]]. An empty array makes getJSONObject(0) throw, which
                        // ends in the retry view.
                        final JSONArray jArray = new JSONArray(jsonData);

                        JSONObject response = jArray.getJSONObject(0);
                        final String status = response.getString("STATUS");

                        runOnUiThread(new Runnable() {
                            public void run() {

                                // Status checks ignore case, so "expired" and "EXPIRED" act the
                                // same.
                                if (status.equalsIgnoreCase("EXPIRED")) {

                                    Toast.makeText(AuthorisedPeopleActivity.this, "Please login again", Toast.LENGTH_LONG).show();

                                    // Push topics are dropped only if alerts were enabled. The
                                    // IOException is swallowed so that logout still goes ahead.
                                    boolean pushNotification = prefs.getBoolean("ALERTS", false);
                                    if (pushNotification) {
                                        try {
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        } catch (IOException e) {
                                        }
                                    }

                                    SharedPreferences.Editor editor = prefs.edit();
                                    // clear removes every preference, including the email and
                                    // token, so the next screen must start a fresh login.
                                    editor.clear();
                                    editor.apply();

                                    startActivity(new Intent(AuthorisedPeopleActivity.this, LoginActivity.class));
                                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

                                    finish();

                                } else if (status.equalsIgnoreCase("UNAVAILABLE") || status.equalsIgnoreCase("ERROR")) {
                                    showRetry();
                                } else if (!status.equalsIgnoreCase("SUCCESS")) {
                                    showRetry();
                                } else {
                                    try {
                                        // A missing second element or a missing field in any
                                        // person throws here. showRetry then empties the rows
                                        // added so far, and return skips the list display below.
                                        JSONArray people = jArray.getJSONArray(1);

                                        if (people.length() > 0) {
                                            for (int i = 0; i < people.length(); i++) {
                                                JSONObject object = people.getJSONObject(i);
                                                String name = object.getString("name");
                                                String emailAddress = object.getString("emailAddress");
                                                String authority = object.getString("authority");

                                                // The row's position i in the response becomes its
                                                // id, so for example the third person gets id 2.
                                                authorisedPeople.add(new AuthorisedPerson(i, name, emailAddress, authority));
                                            }
                                        }

                                    } catch (Exception e) {
                                        showRetry();
                                        return;
                                    }

                                    // A non-empty list hides the empty view and refreshes the
                                    // adapter. An empty one lets the ListView show its empty view
                                    // instead of blank space.
                                    if (authorisedPeople.size() > 0) {
                                        progressBar.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.GONE);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        progressBar.setVisibility(View.GONE);
                                        listView.setEmptyView(emptyView);
                                        emptyView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });

                    } catch (JSONException | IOException e) {
                        // Covers failures to read the body and to parse the outer array or the
                        // status, which happen off the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showRetry();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Clears the list so the next reload starts empty, and swaps the spinner for the error message
     * and retry button.
     */
    private void showRetry() {

        authorisedPeople.clear();
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * getCurrentFocus returns null when no view has focus. The resulting exception is ignored, so
     * callers can close the screen without checking first.
     */
    public void hideKeyboard() {

        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            // Ignore exception
        }
    }

    void setupRetryButton() {

        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                reload();

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authorisedpeople);

        listView = findViewById(R.id.listviewauthorisedpeople);
        emptyView = findViewById(android.R.id.empty);
        progressBar = findViewById(R.id.progress);
        retryButton = findViewById(R.id.btnRetry);
        errorMessage = findViewById(R.id.errorMessage);

        // Both adapters share the same list instance. The animation wrapper makes rows swing in
        // from the bottom after a 300 ms initial delay.
        adapter = new AuthorisedPeopleAdapter(this, authorisedPeople);
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(listView);
        animationAdapter.getViewAnimator().setInitialDelayMillis(300);

        listView.setClipToPadding(false);
        listView.setDivider(null);
        final Resources r = getResources();
        // Converts 8dp to pixels for the gap between rows, for example 16 px at a density of 2.0.
        // The divider drawable is null, so the gap shows as empty space.
        final int listViewItemPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        listView.setDividerHeight(listViewItemPadding);
        listView.setFadingEdgeLength(0);
        listView.setFitsSystemWindows(true);
        // Adds 12dp of padding on every side. With clipToPadding off, rows can scroll through the
        // padding area.
        int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
        listView.setPadding(p, p, p, p);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setAdapter(animationAdapter);

        // This runs after the views are assigned, because reload touches progressBar, retryButton
        // and errorMessage and would fail if they were still null.
        setupToolbar();
        setupRetryButton();

        // Load authorised people from the api
        reload();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back hides the keyboard and finishes with a right slide, and the event is still passed
        // on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow closes the screen like Back and returns true to consume the event. Other
        // items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
