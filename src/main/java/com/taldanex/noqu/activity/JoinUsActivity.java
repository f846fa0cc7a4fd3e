/*
 * Collects a join request form, checks it, and sends it as query parameters of a GET request, then
 * shows a dialog chosen by the server's JSON reply. onCreate inflates the layout, sets up the
 * toolbar and swipe-back, binds the fields and then calls setupListeners, which wires the send
 * button, the date picker and keyboard hiding. A valid send click sets currentSituation and a
 * fresh progressDialog before calling submitForm, whose asynchronous callback reads both, so that
 * order must hold. The back key, the toolbar home button and a right swipe all close the screen
 * with the same slide animation.
 */
package com.taldanex.noqu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.android.material.textfield.TextInputEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

public class JoinUsActivity extends AppCompatActivity {

    /**
     * Bound in onCreate; they stay null until then, so no listener may run earlier.
     */
    RadioGroup currentSituationGroup;
    TextInputEditText fullNameField, businessNameField, addressField, emailAddressField,
            contactNumberField, dateRequiredField, propertyIdentifierField, additionalInfoField;

    /**
     * Replaced on each valid send click; the request callback dismisses whichever instance is
     * current.
     */
    ProgressDialog progressDialog;
    /**
     * Empty until the first valid send; set from the checked radio label just before submitForm,
     * which sends it as the currentsituation parameter.
     */
    String currentSituation = "";

    // hide onscreen keyboard
    private void hideKeyboard() {
        // getCurrentFocus() returns null when no view has focus; the catch turns that case into a
        // silent no-op.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignore) {
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because setSupportActionBar was just called; the up arrow
        // enabled below is handled in onOptionsItemSelected.
        getSupportActionBar().setTitle(getResources().getString(R.string.joinus));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ActivityThemeHelper.applyStatusBarColor(this);

        // The right-swipe override leaves the screen the same way as the back key and the home
        // button: keyboard hidden, finish, slide-out animation.
        findViewById(R.id.nested_scroll_view).setOnTouchListener(new ListTouchCallback(this) {
            @Override
            public void onSwipeRight() {
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });
    }

    private void submitForm() {
        // A new client is built for every submission, each with 30 second connect and read limits.
        OkHttpClient client = new OkHttpClient();

        // use 30 second timeout
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        // Only TLS specs are listed, the modern one first and the compatible one as a fallback.
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        HttpUrl.Builder builder = HttpUrl.parse("https://portal.example:18082/v10/joinus.php").newBuilder();
        // Each value is trimmed and percent-encoded into the query string, so " Ann Lee " is sent
        // as fullname=Ann%20Lee.
        builder.addQueryParameter("currentsituation", currentSituation);
        builder.addQueryParameter("fullname", fullNameField.getText().toString().trim());
        builder.addQueryParameter("businessname", businessNameField.getText().toString().trim());
        builder.addQueryParameter("address", addressField.getText().toString().trim());
        builder.addQueryParameter("emailaddress", emailAddressField.getText().toString().trim());
        builder.addQueryParameter("contact", contactNumberField.getText().toString().trim());
        builder.addQueryParameter("date", dateRequiredField.getText().toString().trim());
        builder.addQueryParameter("propertyidentifier", propertyIdentifierField.getText().toString().trim());
        builder.addQueryParameter("additionalinfo", additionalInfoField.getText().toString().trim());

        String url = builder.build().toString();

        // Request.Builder defaults to GET, so all form data travels in the URL; the token header
        // goes with every call.
        Request request = new Request.Builder()
                .header("token", "YOUR_API_TOKEN")
                .url(url)
                .build();

        // enqueue returns at once and the callbacks run on a background thread, which is why every
        // dialog below is posted through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request call, IOException e) {
                // Covers network errors and timeouts; the progress dialog is dismissed inside the
                // UI runnable before the error dialog appears.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(JoinUsActivity.this)
                                .setMessage("Something went wrong. Please try again later.")
                                .setTitle("Oooopss...")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                progressDialog.dismiss();
                // Any status outside 200–299 gets the generic error; the body is closed first
                // because it will not be read.
                if (!response.isSuccessful()) {
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(JoinUsActivity.this)
                                    .setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        }
                    });
                    return;
                }

                try {
                    // string() reads the whole body and may throw IOException; it and a missing
                    // "response" key both reach the generic error dialog in the catch below.
                    JSONObject json = new JSONObject(response.body().string());
                    // Made final so the UI runnable can capture it.
                    final String status = json.getString("response");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Status "Z" (any case) shows the confirmation and clears every text
                            // field, business name included; the radio selection and
                            // currentSituation are left as they were.
                            if (status.equalsIgnoreCase("Z")) {
                                new AlertDialog.Builder(JoinUsActivity.this)
                                        .setMessage("Your request has been sent to our team for review and action.")
                                        .setTitle("Nice...")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                                fullNameField.setText("");
                                businessNameField.setText("");
                                addressField.setText("");
                                emailAddressField.setText("");
                                contactNumberField.setText("");
                                dateRequiredField.setText("");
                                propertyIdentifierField.setText("");
                                additionalInfoField.setText("");
                            } else if (status.equalsIgnoreCase("Y")) {
                                try {
                                    String badFieldDescription = json.getString("badFieldDescription");
                                    String badFieldId = json.getString("badFieldId");
                                    new AlertDialog.Builder(JoinUsActivity.this)
                                            .setMessage(badFieldId + " - " + badFieldDescription)
                                            .setTitle("Hmmm...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();

                                } catch (JSONException e) {
                                    new AlertDialog.Builder(JoinUsActivity.this)
                                            .setMessage("Something went wrong. Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            })
                                            .show();
                                }
                            } else if (status.equalsIgnoreCase("UNAVAILABLE")) {
                                new AlertDialog.Builder(JoinUsActivity.this)
                                        .setMessage("This app this currenly unavailable. Please try again later.")
                                        .setTitle("Hmmm...")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                            } else {
                                new AlertDialog.Builder(JoinUsActivity.this)
                                        .setMessage("Something went wrong. Please try again later.")
                                        .setTitle("Oooopss...")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                            }
                        }
                    });
                } catch (JSONException | IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(JoinUsActivity.this)
                                    .setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }
        });
    }

    // set up button, date field and touch listeners
    void setupListeners() {
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedRadioButtonId returns -1 when no button in the group is checked, so
                // the situation must be picked before anything else is checked.
                int selectedId = currentSituationGroup.getCheckedRadioButtonId();
                if (selectedId == -1) {
                    new AlertDialog.Builder(JoinUsActivity.this)
                            .setMessage("Please select your Current Situation.")
                            .setTitle("Hmmm...")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    // any required field empty?
                    if (
                            emailAddressField.getText().toString().trim().equalsIgnoreCase("") ||
                                    fullNameField.getText().toString().trim().equalsIgnoreCase("") ||
                                    addressField.getText().toString().trim().equalsIgnoreCase("") ||
                                    emailAddressField.getText().toString().trim().equalsIgnoreCase("") ||
                                    contactNumberField.getText().toString().trim().equalsIgnoreCase("") ||
                                    dateRequiredField.getText().toString().trim().equalsIgnoreCase("") ||
                                    propertyIdentifierField.getText().toString().trim().equalsIgnoreCase("") ||
                                    additionalInfoField.getText().toString().trim().equalsIgnoreCase("")
                            ) {
                        Toast.makeText(JoinUsActivity.this, "Please fill in all required fields", Toast.LENGTH_SHORT).show();
                    } else {
                        hideKeyboard();
                        // selectedId is the id of the checked button, so this lookup returns that
                        // RadioButton.
                        RadioButton radioButton = findViewById(selectedId);
                        String selectedText = radioButton.getText().toString();
                        // The mapping goes by the displayed label text: any label other than the
                        // two matched here becomes "EXISTING", so renaming a label in the layout
                        // changes what is sent.
                        if (selectedText.equalsIgnoreCase("New Customer - no previous accounts")) {
                            currentSituation = "NEW";
                        } else if (selectedText.equalsIgnoreCase("Returning Customer")) {
                            currentSituation = "RETURNING";
                        } else {
                            currentSituation = "EXISTING";
                        }
                        // show progress dialog
                        progressDialog = new ProgressDialog(JoinUsActivity.this);
                        progressDialog.setMessage("Processing ...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // post our data to server
                        submitForm();
                    }
                }
            }
        });
        // Opens a date picker starting on today; setMinDate(now) blocks earlier dates.
        dateRequiredField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show calendar dialog
                Calendar now = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year, month and day are replaced, so the time keeps the current
                        // hour and minute; month is zero-based as in Calendar, e.g. 0 for January.
                        Calendar datetime = Calendar.getInstance();
                        datetime.set(Calendar.YEAR, year);
                        datetime.set(Calendar.MONTH, monthOfYear);
                        datetime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        long when = datetime.getTimeInMillis();
                        // The chosen date is written back as text, which is what submitForm trims
                        // and sends as the date parameter.
                        dateRequiredField.setText(ActivityThemeHelper.formatDate(when));
                    }
                },
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                dpd.setThemeDark(false);
                dpd.setAccentColor(getResources().getColor(R.color.colorPrimary));
                dpd.setMinDate(now);
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });
        // Any touch on the parent view hides the keyboard; returning true consumes the event.
        findViewById(R.id.parentview).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById, and setupListeners must come after
        // the fields are bound because it sets a listener on dateRequiredField and its handlers
        // read the others.
        setContentView(R.layout.activity_joinus);
        setupToolbar();
        currentSituationGroup = findViewById(R.id.yourcurrentsituation);
        fullNameField = findViewById(R.id.fullname);
        businessNameField = findViewById(R.id.businessname);
        addressField = findViewById(R.id.addressforsupply);
        emailAddressField = findViewById(R.id.emailaddress);
        contactNumberField = findViewById(R.id.contactphonenumber);
        dateRequiredField = findViewById(R.id.daterequired);
        propertyIdentifierField = findViewById(R.id.propertyidentifier);
        additionalInfoField = findViewById(R.id.additionalinformation);
        setupListeners();
    }

    // handler for a hardware key press
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen with the same right-slide animation as the swipe and the
        // home button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    // handler for the toolbar home button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the up arrow enabled in setupToolbar.
        if (id == android.R.id.home) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
