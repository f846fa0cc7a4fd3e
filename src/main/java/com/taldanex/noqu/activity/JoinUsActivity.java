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

import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;
import com.google.android.material.textfield.TextInputEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import h4.e_2;
import h4.k_2;
import h4.q_2;
import h4.t_2;
import h4.v_2;
import h4.x_2;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import util.ListTouchCallback;
import util.ActivityThemeHelper;

public class JoinUsActivity extends c.b_2 {

    RadioGroup currentSituationGroup;
    TextInputEditText fullNameField, businessNameField, addressField, emailAddressField,
            contactNumberField, dateRequiredField, propertyIdentifierField, additionalInfoField;

    ProgressDialog progressDialog;
    String currentSituation = "";

    // hide onscreen keyboard
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignore) {
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        G(toolbar);
        z().u(getResources().getString(R.string.joinus));
        z().s(true);
        ActivityThemeHelper.applyTheme(this);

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
        t_2 client = new t_2();

        // use 30 second timeout
        client.E(30, TimeUnit.SECONDS);
        client.F(30, TimeUnit.SECONDS);
        client.D(Arrays.asList(k_2.f, k_2.g));

        q_2.b_2 builder = q_2.u("https://portal.example:18082/v10/joinus.php").t();
        builder.a("currentsituation", currentSituation);
        builder.a("fullname", fullNameField.getText().toString().trim());
        builder.a("businessname", businessNameField.getText().toString().trim());
        builder.a("address", addressField.getText().toString().trim());
        builder.a("emailaddress", emailAddressField.getText().toString().trim());
        builder.a("contact", contactNumberField.getText().toString().trim());
        builder.a("date", dateRequiredField.getText().toString().trim());
        builder.a("propertyidentifier", propertyIdentifierField.getText().toString().trim());
        builder.a("additionalinfo", additionalInfoField.getText().toString().trim());

        String url = builder.b().toString();

        v_2 post_request = new v_2.b_2()
                .h("token", "YOUR_API_TOKEN")
                .l(url)
                .g();

        client.C(post_request).d(new e_2() {
            @Override
            public void a(v_2 call, IOException e) {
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
            public void b(x_2 response) throws IOException {
                progressDialog.dismiss();
                if (!response.s()) {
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
                    JSONObject json = new JSONObject(response.k().R());
                    final String status = json.getString("response");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
                } catch (JSONException e) {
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
                        RadioButton radioButton = (RadioButton) findViewById(selectedId);
                        String selectedText = radioButton.getText().toString();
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
        dateRequiredField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show calendar dialog
                Calendar now = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar datetime = Calendar.getInstance();
                        datetime.set(Calendar.YEAR, year);
                        datetime.set(Calendar.MONTH, monthOfYear);
                        datetime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        long when = datetime.getTimeInMillis();
                        dateRequiredField.setText(ActivityThemeHelper.formatDate(when));
                    }
                },
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                dpd.w(false);
                dpd.e(getResources().getColor(R.color.colorPrimary));
                dpd.k(now);
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });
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
        if (id == android.R.id.home) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
