/*
 * Fetches a meter's readings from a web service and shows them both as an animated list and as a
 * bar chart of the first six entries in the response. onCreate picks up an optional
 * PropertyIdentifier extra, builds the list and chart, and calls loadReadings, which shows a
 * blocking spinner and starts fetchMeterData. That request runs on an OkHttp worker thread, and
 * its outcome is handed to the main thread. An EXPIRED status signs the user out, SUCCESS fills
 * readings and draws the chart, and failures or other statuses go through showError. The readings
 * list is shared by the adapter, the chart and the full-screen graph opened by tapping the chart.
 */
package com.taldanex.noqu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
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
import com.github.mikephil.charting.charts.BarChart;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.accounts.MetersAdapter;
import model.Meter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActivityThemeHelper;
import app.core.ListTouchCallback;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class MeterActivity extends AppCompatActivity {
    /**
     * Replaced on each loadReadings call. It is dismissed by the success, empty, expired and error
     * paths, so it must exist before any response arrives.
     */
    ProgressDialog loadingDialog;
    ListView readingList;
    ScrollView emptyView;
    private MetersAdapter adapter;
    /**
     * Filled from a SUCCESS response in response order. It backs the list adapter, feeds drawChart
     * and is passed whole to MeterGraphActivity.
     */
    ArrayList<Meter> readings = new ArrayList<>();
    private ProgressBar progressBar;
    private Button retryButton;
    /**
     * Stays empty unless the starting intent carries a non-empty PropertyIdentifier, which then
     * replaces the saved account identifier in the request.
     */
    private String propertyIdentifier = "";
    private TextView errorMessage;
    private BarChart chart;
    private Boolean dataLoaded = false;
    /**
     * Month labels and consumption strings for the chart. drawChart appends to them and reverses
     * them before use.
     */
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<String> values = new ArrayList<>();
    /**
     * Taken from the first reading whose unit is non-empty and kept once set. It is appended to
     * each left-axis label.
     */
    String unit = "";

    /**
     * Turns a date written as day, abbreviated month and four-digit year into the abbreviated
     * month alone, reading and writing in the device locale. Text that does not parse comes back
     * unchanged, so a chart label can show the raw date.
     */
    public static String formatMonth(String date) {
        DateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        DateFormat outputFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        try {
            date = outputFormat.format(inputFormat.parse(date));
        } catch (Exception ignored) { }
        return date;
    }

    /**
     * Needs chart to be assigned first, which onCreate does before calling this method.
     */
    private void setupViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getResources().getString(R.string.meterreading));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);

        // Swiping over the list closes this screen.
        ListView list = (ListView) this.findViewById(R.id.listviewmeterreading);
        list.setOnTouchListener(new ListTouchCallback(this) {
            @Override
            public void onSwipeRight() {
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });

        // Tapping the chart opens it full screen with the loaded readings.
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The graph screen receives the readings as loaded at the moment of the tap.
                startActivity(new Intent(MeterActivity.this, MeterGraphActivity.class).putParcelableArrayListExtra("METERLIST", readings));
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });
    }

    /**
     * Resets the screen to a loading state and starts a fetch; it runs at startup and from the
     * retry button. The dialog is not cancelable, so the user waits until a response path
     * dismisses it.
     */
    private void loadReadings() {
        loadingDialog = null;
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading ...");
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        readings.clear();
        adapter.clear();
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        errorMessage.setVisibility(View.GONE);
        fetchMeterData();

    }

    /**
     * Builds one bar for each of the first six readings, and the later a reading sits in the
     * response, the further left its bar. With eight readings, indexes 0 to 5 are used, and after
     * the reversal index 5 becomes bar x=0 and index 0 becomes bar x=5. With no readings the
     * screen closes instead. Any exception while charting is swallowed.
     */
    private void drawChart() {
        try {
            if (readings.size() > 0) {
                List<BarEntry> barEntries = new ArrayList<>();
                for (int i = 0; i < readings.size(); i++) {
                    if (i < 6) {
                        labels.add(formatMonth(readings.get(i).getReadingDate()));
                        values.add(readings.get(i).getConsumption());
                        if(unit.equalsIgnoreCase("")) {
                            unit = readings.get(i).getConsumptionUnit();
                        }
                    }
                }
                Collections.reverse(labels);
                Collections.reverse(values);
                // Each consumption string must parse as a positive whole number to count: "40"
                // gives a bar of 40, while "12.5", "-3" or non-numeric text give 0.
                for (int x = 0; x < values.size(); x++) {
                    int data = 0;
                    try {
                        if (Integer.valueOf(values.get(x)) > 0) data = Integer.valueOf(values.get(x));
                    } catch (Exception e) {

                    }
                    barEntries.add(new BarEntry(x, data));
                }
                BarDataSet set = new BarDataSet(barEntries, "BarDataSet");
                BarData data = new BarData(set);
                // Bars sit one x unit apart, so a width of 0.9 leaves a gap of 0.1 between
                // neighbours.
                data.setBarWidth(0.9f);
                chart.setPinchZoom(false);
                chart.getAxisRight().setEnabled(false);
                chart.setDescription(null);
                chart.getLegend().setEnabled(false);

                XAxis xAxis = chart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                // Bar x values run from 0 upward, so the index formatter maps each one to the
                // label at the same position.
                xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));

                // Left-axis labels drop the fraction and add the unit, so 37.8 shows as 37
                // followed by a space and the unit.
                chart.getAxisLeft().setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        return (int) Math.floor(value)+" "+unit;
                    }
                });
                set.setColor(getResources().getColor(R.color.blue_600));
                chart.setData(data);
                chart.setFitBars(true);
                chart.invalidate();
            } else {
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends the saved email, device ID and account identifier as query parameters, with the saved
     * token as a header, asynchronously. OkHttp calls back on its own thread, so every parsed
     * outcome is posted to the main thread. The response is a JSON array: the first element
     * carries STATUS, and on SUCCESS the second carries the meter title, the units and an Event
     * array.
     */
    private void fetchMeterData() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MeterActivity.this);
        String emailaddress = sharedPreferences.getString("EMAILADDRESS", "");
        String deviceid = sharedPreferences.getString("DEVICEID", "");
        // A PropertyIdentifier from the intent wins. With none, the ACTIVEACCESSIBLEACCOUNTS
        // preference is used, and if that is missing as well, an empty parameter is sent.
        String accountidentifier = propertyIdentifier.equalsIgnoreCase("") ? sharedPreferences.getString("ACTIVEACCESSIBLEACCOUNTS", "") : propertyIdentifier;
        String token = sharedPreferences.getString("token", "");
        OkHttpClient client = new OkHttpClient();
        // 30-second connect and read limits; a timeout reaches onFailure and shows the error
        // dialog.
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        // The TLS specs are offered in order, with the compatible set as the fallback.
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
        String url = "https://apps.utility.example:18082/v10/basicmeterdata.php";
        // Parameters are sent in the query string.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        urlBuilder.addQueryParameter("email", emailaddress);
        urlBuilder.addQueryParameter("deviceid", deviceid);
        urlBuilder.addQueryParameter("accountidentifier", accountidentifier);
        String requestUrl = urlBuilder.build().toString();
        Request request = new Request.Builder().header("token", token).url(requestUrl)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body of an unsuccessful response is closed without being read, and then the
                // error is shown.
                if (!response.isSuccessful()) {
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    });
                } else {
                    try {
                        String server_response = response.body().string();
                        // Only the first element is read here, on the worker thread; the rest of
                        // the same array is read later on the main thread.
                        JSONArray jsonArray = new JSONArray(server_response);
                        String status = jsonArray.getJSONObject(0).getString("STATUS");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject meterData;
                                // EXPIRED signs out the same way as a failed login check: alerts
                                // are unsubscribed if they were on, every preference is cleared,
                                // and LoginActivity opens.
                                if (status.equalsIgnoreCase("EXPIRED")) {
                                    Toast.makeText(MeterActivity.this, "Please login again", Toast.LENGTH_LONG).show();
                                    if(sharedPreferences.getBoolean("ALERTS", false)) {
                                        try {
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        } catch (IOException e) {

                                        }
                                    }
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.clear();
                                    editor.apply();
                                    loadingDialog.dismiss();
                                    startActivity(new Intent(MeterActivity.this, LoginActivity.class));
                                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    finish();
                                } else {
                                    if (status.equalsIgnoreCase("UNAVAILABLE") || status.equalsIgnoreCase("ERROR")) {
                                        showError();
                                    } else {
                                        if (status.equalsIgnoreCase("SUCCESS")) {
                                            try {
                                                // Any missing field or bad entry here jumps to
                                                // showError and returns before dataLoaded is set.
                                                meterData = jsonArray.getJSONObject(1);
                                                String meterTitle = meterData.getString("meterTitle");
                                                // An empty meterTitle keeps the title that
                                                // setupViews set.
                                                if(!meterTitle.equalsIgnoreCase("")) {
                                                    getSupportActionBar().setTitle("Meter "+meterTitle);
                                                }
                                                String consumptionUnits = meterData.getString("consumptionUnits");
                                                JSONArray resultsArray = meterData.getJSONArray("Event");
                                                if (resultsArray.length() > 0) {
                                                    // Each Event entry becomes a Meter whose id is its
                                                    // index in the array, and all of them share the
                                                    // meter-level consumptionUnits.
                                                    for (int i = 0; i < resultsArray.length(); i++) {
                                                        JSONObject jsonObject = resultsArray.getJSONObject(i);
                                                        String date = jsonObject.getString("date");
                                                        String event = jsonObject.getString("eventType");
                                                        String faceValue = jsonObject.getString("readingFaceValue");
                                                        String consumption = jsonObject.getString("consumption");
                                                        String days = jsonObject.getString("days");
                                                        readings.add(new Meter(i, date, event, faceValue, consumption, consumptionUnits, days));
                                                    }
                                                }
                                            } catch (Exception e) {
                                                showError();
                                                return;
                                            }
                                            // The loading dialog is dismissed and the adapter
                                            // notified before drawChart reads the same readings.
                                            if (readings.size() > 0) {
                                                progressBar.setVisibility(View.GONE);
                                                emptyView.setVisibility(View.GONE);
                                                adapter.notifyDataSetChanged();
                                                loadingDialog.dismiss();
                                                drawChart();
                                            } else {
                                                // An empty Event array shows the empty view and a
                                                // non-cancelable dialog whose only button closes the
                                                // screen.
                                                progressBar.setVisibility(View.GONE);
                                                readingList.setEmptyView(emptyView);
                                                emptyView.setVisibility(View.VISIBLE);
                                                loadingDialog.dismiss();
                                                new AlertDialog.Builder(MeterActivity.this)
                                                        .setMessage("No Meter Reading Found.")
                                                        .setTitle("Hmmmm...")
                                                        .setIcon(R.mipmap.ic_launcher)
                                                        .setCancelable(false)
                                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                finish();
                                                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                                            }
                                                        })
                                                        .show();
                                            }
                                            dataLoaded = true;
                                        } else {
                                            showError();
                                        }
                                    }
                                }
                            }
                        });

                    } catch (JSONException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showError();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Clears any partial readings, swaps the spinner for the retry button and error text, and
     * shows a dialog whose only button closes the screen. Every call site runs it on the main
     * thread, because it touches views and dialogs.
     */
    private void showError() {
        readings.clear();
        adapter.clear();
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        errorMessage.setVisibility(View.VISIBLE);
        loadingDialog.dismiss();
        new AlertDialog.Builder(MeterActivity.this)
                .setMessage("Something went wrong. Please try again later.")
                .setTitle("Oooopss...")
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    }
                })
                .show();
    }

    /**
     * Failures are ignored, such as having no focused view.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Must run after retryButton is looked up in onCreate. A tap starts a new load from a cleared
     * state.
     */
    void setupRetryButton() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Load the readings again
                loadReadings();
            }
        });
    }

    /**
     * Views and the adapter are set up before setupViews and setupRetryButton use them.
     * loadReadings runs last because it clears the adapter and shows the dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_meters);

        // With no extras or no PropertyIdentifier key, a null value throws and the exception is
        // ignored, leaving propertyIdentifier empty. An empty value is ignored as well.
        try {
            String pi = getIntent().getExtras().getString("PropertyIdentifier");
            if (!pi.equalsIgnoreCase("")) {
                propertyIdentifier = pi;
            }
        } catch (Exception ignored) { }
        readingList = (ListView) findViewById(R.id.listviewmeterreading);
        emptyView = (ScrollView) findViewById(android.R.id.empty);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        retryButton = (Button) findViewById(R.id.btnRetry);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        chart = (BarChart) this.findViewById(R.id.metergraph);
        adapter = new MetersAdapter(this, readings);
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(readingList);
        animationAdapter.getViewAnimator().setInitialDelayMillis(300);

        readingList.setClipToPadding(false);
        readingList.setDivider(null);
        Resources r = getResources();
        // 8 dp converted to pixels and truncated: 16 px at density 2.0, used as the gap between
        // items in place of a divider.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                r.getDisplayMetrics());
        readingList.setDividerHeight(margin);
        readingList.setFadingEdgeLength(0);
        readingList.setFitsSystemWindows(true);

        // 12 dp of padding on each side; with clipToPadding off, items scroll into it.
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                r.getDisplayMetrics());
        readingList.setPadding(margin, margin, margin, margin);
        readingList.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
        readingList.setAdapter(animationAdapter);
        setupViews();
        setupRetryButton();
        loadReadings();
    }

    /**
     * No menu items are added; returning true still lets the menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hides the keyboard, finishes and slides out to the right, the same as the up arrow
        // below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
