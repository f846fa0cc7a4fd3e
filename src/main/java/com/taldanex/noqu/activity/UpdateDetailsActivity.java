/*
 * Shows a menu of screens for changing account details, with five entries that each open their own
 * activity with a slide-left transition. Four of the entries are controlled by boolean flags in
 * the default SharedPreferences. An entry whose flag is false is hidden and gets no click handler,
 * and a missing key counts as true. The swipe gesture, the hardware Back key and the toolbar Up
 * arrow all leave the same way: hide the keyboard, finish, then play a slide-right transition.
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

import com.taldanex.noqu.R;

import app.core.ActivityThemeHelper;
import app.core.ListTouchCallback;

public class UpdateDetailsActivity extends AppCompatActivity {
    /**
     * Any exception is ignored, for example when no view has focus and getCurrentFocus returns
     * null. This lets the callers still finish the screen.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        } catch (Exception ignored) {}
    }

    private void setUpViews() {
        setSupportActionBar(findViewById(R.id.toolbar));

        getSupportActionBar().setTitle(getResources().getString(R.string.updateyourdetails));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);

        // Overrides onSwipeRight of ListTouchCallback, so the swipe gesture it reports on the
        // scroll view closes the screen the same way Back does.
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
        setContentView(R.layout.activity_updatedetails);

        setUpViews();

        // All four flags default to true, so on a fresh install every entry is shown and
        // clickable.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean hasChangeInMyStatementDelivery = sharedPreferences.getBoolean("changestatementdelivery", true);
        boolean hasChangeInMyContactDetails = sharedPreferences.getBoolean("changecontactdetails", true);
        boolean hasChangeInMyAccountAlias = sharedPreferences.getBoolean("changeaccountalias", true);
        boolean hasAuthorisedPeople = sharedPreferences.getBoolean("authorisedpeople", true);

        if (hasChangeInMyStatementDelivery) {
            findViewById(R.id.btnChangeStatementDelivery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(UpdateDetailsActivity.this, ChangeStatementDeliveryActivity.class));

                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
            });
        } else {
            // A hidden entry takes no space in the layout and has no listener attached.
            findViewById(R.id.btnChangeStatementDelivery).setVisibility(View.GONE);
        }

        // One View variable is reused for the contact-details and account-alias rows.
        View view = findViewById(R.id.btnChangeContactDetails);

        if (hasChangeInMyContactDetails) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(UpdateDetailsActivity.this, ChangeContactDetailsActivity.class));

                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }

        // Change email has no flag and is always shown.
        findViewById(R.id.btnChangeEmailAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UpdateDetailsActivity.this, ChangeEmailActivity.class));

                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });

        view = findViewById(R.id.btnChangeAccountAlias);

        if (hasChangeInMyAccountAlias) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(UpdateDetailsActivity.this, ChangeAccountAliasActivity.class));

                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }

        if (hasAuthorisedPeople) {
            findViewById(R.id.btnAuthorisedPeople).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(UpdateDetailsActivity.this, AuthorisedPeopleActivity.class));

                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                }
            });
        } else {
            findViewById(R.id.btnAuthorisedPeople).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here and then passed on to the superclass. The overridePendingTransition
        // call after finish sets the exit animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();

            finish();

            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar Up arrow closes the screen the same way Back does. Returning true marks
            // the item as consumed.
            case android.R.id.home:
                hideKeyboard();

                finish();

                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
