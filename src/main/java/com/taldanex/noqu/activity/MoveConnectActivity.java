/*
 * Shows two entry buttons, one opening NewConnectionActivity and one opening MovePropertyActivity.
 * Each button is governed by a boolean in default shared preferences, newconnection or
 * moveproperty, which counts as true when never stored. onCreate sets up the toolbar first, then
 * for each button either wires its click or hides it. Screens opened here slide in from the left.
 * Back, the up arrow and a right swipe all hide the keyboard, finish and slide out to the right.
 */
package com.taldanex.noqu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ActivityThemeHelper;
import app.core.ListTouchCallback;

public class MoveConnectActivity extends AppCompatActivity {

    /**
     * Hides the soft keyboard for the focused view's window; exceptions, such as no view holding
     * focus, are ignored so the closing steps still run.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.moveandconnect));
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
        setContentView(R.layout.activity_moveconnect);
        setupToolbar();
        final SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both flags read true when never stored, so both buttons show by default and only an
        // explicit false hides one.
        final boolean newconnection = defPref.getBoolean("newconnection", true);
        final boolean moveproperty = defPref.getBoolean("moveproperty", true);
        if (newconnection) {
            findViewById(R.id.btnNewConnection).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MoveConnectActivity.this, NewConnectionActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the hidden button also takes no layout space and gets
            // no click listener.
            findViewById(R.id.btnNewConnection).setVisibility(View.GONE);
        }
        if (moveproperty) {
            findViewById(R.id.btnMoveProperty).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MoveConnectActivity.this, MovePropertyActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
            });
        } else {
            findViewById(R.id.btnMoveProperty).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the exit transition, yet still hands the key on to the superclass.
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
        // The up arrow behaves like Back and consumes the event by returning true.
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
