/*
 * Draws a bar chart of up to six meter readings passed in the launching intent under the key
 * METERLIST. onCreate turns the first six Meter entries into month labels, integer bar values and
 * one unit. It reverses the labels and values, builds bar points indexed from 0, and sets the
 * chart's axes and label formatters before handing it the data. An empty list closes the screen at
 * once. Back, the toolbar up arrow and a right swipe all close it the same way: hide the keyboard,
 * finish, then slide out to the right.
 */
package com.taldanex.noqu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.github.mikephil.charting.charts.BarChart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.github.mikephil.charting.components.XAxis;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.BarDataSet;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import app.core.ActivityThemeHelper;
import app.core.ListTouchCallback;

import model.Meter;

public class MeterGraphActivity extends AppCompatActivity {

    private BarChart chart;
    /**
     * Month labels for the bars; after the reversal in onCreate, position i labels the bar at x
     * index i, and values holds the reading text for that same bar.
     */
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> values = new ArrayList<>();
    /**
     * Unit appended to left-axis labels; taken from the first meter while it is still empty, and
     * read again each time a label is formatted rather than copied into the formatter.
     */
    String unit = "";

    /**
     * Asks the input method manager to hide the soft keyboard for the focused view's window; any
     * exception, such as when no view holds focus, is ignored so the closing steps after it still
     * run.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Reduces a date written as day, abbreviated month and four-digit year to its abbreviated
     * month name, with both patterns using the device's default locale. Input the parser rejects
     * is returned unchanged, so a label is always produced.
     */
    public static String formatDate(String oldDate) {
        String newDate = oldDate;
        DateFormat inputDF = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        DateFormat outputDF = new SimpleDateFormat("MMM", Locale.getDefault());
        try {
            Date date = inputDF.parse(oldDate);
            newDate = outputDF.format(date);
        } catch (Exception ex) {
        }
        return newDate;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.electricityusage));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActivityThemeHelper.applyStatusBarColor(this);
        // A right swipe on the scrolling content closes the screen with the same steps and
        // transition as Back.
        findViewById(R.id.nested_scroll_view).setOnTouchListener(new ListTouchCallback(this) {
            @Override
            public void onSwipeRight() {
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metergraph);
        chart = (BarChart) findViewById(R.id.metergraph); // initiate chart
        try {
            // A missing extra makes the size check below throw; the outer catch swallows it, the
            // chart gets no data, and the toolbar is still set up.
            ArrayList<Meter> meterArrayList = getIntent().getParcelableArrayListExtra("METERLIST");
            if (meterArrayList.size() > 0) {
                List<BarEntry> entries = new ArrayList<BarEntry>();
                for (int i = 0; i < meterArrayList.size(); i++) {
                    // Only indices 0 to 5 are kept; the loop still walks the rest of the list but
                    // adds nothing for those entries.
                    if (i < 6) {
                        dates.add(formatDate(meterArrayList.get(i).getReadingDate()));
                        values.add(meterArrayList.get(i).getConsumption());
                        if (unit.equalsIgnoreCase("")) {
                            unit = meterArrayList.get(i).getConsumptionUnit();
                        }
                    }
                }
                // Both lists are reversed together so labels and values stay paired; the sixth
                // kept meter becomes x index 0 and the first kept meter becomes the last bar.
                Collections.reverse(dates);
                Collections.reverse(values);
                for (int i = 0; i < values.size(); i++) {
                    int val;
                    try {
                        // Readings that are not plain integers, or are not above zero, are drawn
                        // as zero: the texts 120, 12.5 and -4 give bars of 120, 0 and 0.
                        if (Integer.valueOf(values.get(i)) > 0) {
                            val = Integer.valueOf(values.get(i));
                        } else {
                            val = 0;
                        }
                    } catch (Exception ex) {
                        val = 0;
                    }
                    entries.add(new BarEntry(i, val));
                }
                BarDataSet set = new BarDataSet(entries, "BarDataSet");
                BarData data = new BarData(set);
                data.setBarWidth(0.9f);
                chart.setPinchZoom(false);
                chart.getAxisRight().setEnabled(false);
                chart.setDescription(null);
                chart.getLegend().setEnabled(false);
                XAxis xAxis = chart.getXAxis();
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(false);
                // Receives the same reversed list, whose positions match the bar x indices.
                xAxis.setValueFormatter(new IndexAxisValueFormatter(dates));
                chart.getAxisLeft().setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        // Left-axis values are floored and suffixed with the unit, so 57.8 with
                        // unit kWh shows as 57 kWh.
                        return (int) Math.floor(value) + " " + unit;
                    }
                });
                set.setColor(getResources().getColor(R.color.blue_600));
                chart.setData(data);
                chart.setFitBars(true);
                chart.invalidate();
            } else {
                // There are no readings to draw, so the screen closes immediately with the exit
                // transition.
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        } catch (Exception ex) {
        }
        // Runs after the chart step whatever its outcome, including after finish has already been
        // requested.
        setupToolbar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hides the keyboard and finishes with the slide-right transition, then still passes
        // the key on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar up arrow closes the screen exactly like Back and reports the item as
        // handled.
        if (itemId == android.R.id.home) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
