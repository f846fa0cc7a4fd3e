/*
 * A menu screen that links to transaction history and upcoming payments, showing each button only
 * when its stored preference allows it. onCreate reads two boolean preferences, both true by
 * default. Enabled buttons open their screen with a left slide, and disabled buttons are removed
 * from the layout. Back, Up and a right swipe close the screen with a right slide.
 */
package com.taldanex.noqu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

/**
 * Bills and payments
 *
 */
public class BillsPaymentsActivity extends AppCompatActivity {

    /**
     * getCurrentFocus returns null when no view has focus. The resulting exception is ignored so
     * the screen can still close.
     */
    private void hideKeyboard() {

        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            // Ignore exception
        }
    }

    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getResources().getString(R.string.billsandpayments));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);

        // A right swipe on the scroll view hides the keyboard and closes the screen.
        findViewById(R.id.nested_scroll_view)
                .setOnTouchListener(new ListTouchCallback(this) {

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
        setContentView(R.layout.activity_billspayments);

        setupToolbar();

        // Show or hide buttons according to the saved preferences
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as true, so both buttons show until a preference is explicitly
        // stored as false.
        boolean showTransactionHistory = prefs.getBoolean("transactionhistory", true);
        boolean showUpcomingPayments = prefs.getBoolean("upcomingpayments", true);

        if (showTransactionHistory) {

            // The click listener is attached only when the button is shown.
            findViewById(R.id.btnTransactionHistory).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Show transaction history activity
                    startActivity(new Intent(BillsPaymentsActivity.this, TransactionHistoryActivity.class));
                    // Screens opened from here slide in from the left, while closing uses the
                    // right-slide pair, so the motion direction tells forward from back.
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

                }
            });
        } else {
            // GONE also frees the button's space, so the other button moves up.
            findViewById(R.id.btnTransactionHistory).setVisibility(View.GONE);
        }

        if (showUpcomingPayments) {
            findViewById(R.id.btnUpcomingPayment).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Show upcoming payments activity
                    startActivity(new Intent(BillsPaymentsActivity.this, PaymentsActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

                }
            });
        } else {
            findViewById(R.id.btnUpcomingPayment).setVisibility(View.GONE);
        }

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
