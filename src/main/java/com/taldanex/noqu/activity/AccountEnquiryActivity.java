/*
 * Screen where the user picks an enquiry type, writes details and submits them to a remote
 * endpoint. The Send handler validates the form, maps the chosen radio button to an enquiryType
 * code, shows a blocking progress dialog and calls sendEnquiry. sendEnquiry builds a request from
 * stored preferences plus the form and handles the reply asynchronously. Every reply path
 * dismisses the progress dialog and ends in a dialog for the user. The back key, the home item and
 * a right swipe all close the screen with the same slide transition.
 */
package com.taldanex.noqu.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

public class AccountEnquiryActivity extends AppCompatActivity {

  RadioGroup typeRadioGroup;
  TextInputEditText detailsInput;
  /**
   * Set by the Send click handler just before sendEnquiry reads it, and empty until the first
   * valid submit.
   */
  String enquiryType = "";
  /**
   * Created anew for every submit and dismissed by whichever request callback runs.
   */
  ProgressDialog progressDialog;

  private void hideKeyboard(){
    try {
      InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      // getCurrentFocus() returns null when no view has focus; the resulting exception is caught
      // and ignored, so the call then does nothing.
      input.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    } catch (Exception e){

    }
  }

  private void setupToolbar(){
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    /// Titles ///
    getSupportActionBar().setTitle(getResources().getString(R.string.accountenquiry));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    ActivityThemeHelper.applyStatusBarColor(this);
    // A right swipe on the scroll view leaves the screen exactly like the back key and the home
    // item: the keyboard is hidden, the activity finishes and the slide-out animation plays.
    View.OnTouchListener listener = new ListTouchCallback(this) {

      @Override
      public void onSwipeRight() {
        hideKeyboard();
        finish();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
      }
    };
    findViewById(R.id.nested_scroll_view).setOnTouchListener(listener);
  }

  private void sendEnquiry() {

    /*** Get Required Data And Make URL ***/
    SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);

    // Each stored value falls back to an empty string when missing and is still sent, so a missing
    // preference produces a blank parameter rather than an error.
    String email = shared.getString("EMAILADDRESS", "");
    String deviceId = shared.getString("DEVICEID", "");
    String accountidentifier = shared.getString("ACTIVEACCESSIBLEACCOUNTS", "");
    String token = shared.getString("token", "");

    final OkHttpClient client = new OkHttpClient();

    client.setConnectTimeout(30, TimeUnit.SECONDS);
    client.setReadTimeout(30, TimeUnit.SECONDS);
    List<ConnectionSpec> connectionSpecs = Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS);
    client.setConnectionSpecs(connectionSpecs);
    // Every value, including the untrimmed notes text and the enquiryType code, is added to
    // paramsBuilder under its key, and the URL string comes from paramsBuilder.build().
    HttpUrl.Builder paramsBuilder = HttpUrl.parse("https://api.service.example:18082/v10/submitaccountenquiry.php").newBuilder();
    paramsBuilder.addQueryParameter("email", email);
    paramsBuilder.addQueryParameter("deviceid", deviceId);
    paramsBuilder.addQueryParameter("accountidentifier", accountidentifier);
    paramsBuilder.addQueryParameter("type", enquiryType);
    paramsBuilder.addQueryParameter("notes", detailsInput.getText().toString());
    String url = paramsBuilder.build().toString();

    // The stored token goes to the request builder under the name token, separately from the URL
    // values.
    Request request = new Request.Builder()
            .header("token", token)
            .url(url)
            .build();
    // Every dialog shown from these callbacks is posted through runOnUiThread, since the
    // activity's views must be touched on the UI thread.
    client.newCall(request).enqueue(new Callback() {

      // Handles the IOException path by dismissing the progress dialog and showing the generic
      // error dialog, both on the UI thread.
      @Override
      public void onFailure(Request request, IOException e) {
        AccountEnquiryActivity.this.runOnUiThread(new Runnable() {
          public void run() {
            progressDialog.dismiss();
            new AlertDialog.Builder(AccountEnquiryActivity.this)
                    .setMessage("Something went wrong. Please try again later.")
                    .setTitle("Oooopss...")
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                      }
                    }).show();
          }
        });
      }

      @Override
      public void onResponse(Response response) throws IOException {

        // Dismissed before the outcome is known, so every branch below starts with the spinner
        // gone.
        progressDialog.dismiss();

        // When response.isSuccessful() is false, the body is not read and the generic error dialog is shown.
        if (!response.isSuccessful()) {
          response.body().close();
          AccountEnquiryActivity.this.runOnUiThread(new Runnable() {
            public void run() {
              new AlertDialog.Builder(AccountEnquiryActivity.this)
                      .setMessage("Something went wrong. Please try again later.")
                      .setTitle("Oooopss...")
                      .setIcon(R.mipmap.ic_launcher)
                      .setCancelable(false)
                      .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          dialog.cancel();
                        }
                      }).show();
            }
          });
        } else {

          try {

            /*** Get JSON Data ***/
            final JSONObject result = new JSONObject(response.body().string());
            final String responseString = result.getString("response");
            AccountEnquiryActivity.this.runOnUiThread(new Runnable() {
              public void run() {
                // Outcomes depend on the response value, compared ignoring case. Z shows the
                // confirmation and clears the details field, and Y shows the server's field id and
                // description. UNAVAILABLE shows the unavailability message, and anything else
                // shows the generic error.
                if (responseString.equalsIgnoreCase("Z")) {
                  new AlertDialog.Builder(AccountEnquiryActivity.this)
                          .setMessage("Your request has been sent to our team for review and action.")
                          .setTitle("Nice...")
                          .setIcon(R.mipmap.ic_launcher)
                          .setCancelable(false)
                          .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                            }
                          }).show();
                  // Cleared only on this branch, so a rejected or failed enquiry keeps the user's
                  // text for another attempt.
                  detailsInput.setText("");
                } else if (responseString.equalsIgnoreCase("Y")) {
                  try {
                    // Both fields must exist for the Y case; if either is missing, the inner catch
                    // falls back to the generic error instead of a partial message.
                    String badFieldDescription = result.getString("badFieldDescription");
                    String badFieldId = result.getString("badFieldId");
                    new AlertDialog.Builder(AccountEnquiryActivity.this)
                            .setMessage(badFieldId + " - " + badFieldDescription)
                            .setTitle("Hmmm...")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                              }
                            }).show();
                  } catch (JSONException e) {
                    new AlertDialog.Builder(AccountEnquiryActivity.this)
                            .setMessage("Something went wrong. Please try again later.")
                            .setTitle("Oooopss...")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                              }
                            }).show();
                  }
                } else if (responseString.equalsIgnoreCase("UNAVAILABLE")) {
                  new AlertDialog.Builder(AccountEnquiryActivity.this)
                          .setMessage("This app this currenly unavailable. Please try again later.")
                          .setTitle("Hmmm...")
                          .setIcon(R.mipmap.ic_launcher)
                          .setCancelable(false)
                          .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                            }
                          }).show();
                } else {
                  new AlertDialog.Builder(AccountEnquiryActivity.this)
                          .setMessage("Something went wrong. Please try again later.")
                          .setTitle("Oooopss...")
                          .setIcon(R.mipmap.ic_launcher)
                          .setCancelable(false)
                          .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                            }
                          }).show();

                }
              }
            });

          } catch (JSONException e) {

            AccountEnquiryActivity.this.runOnUiThread(new Runnable() {
              public void run() {
                new AlertDialog.Builder(AccountEnquiryActivity.this)
                        .setMessage("Something went wrong. Please try again later.")
                        .setTitle("Oooopss...")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(false)
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                          }
                        }).show();
              }
            });
          }
        }


      }
    });

  }

  void setupListeners() {

    /*** Button Listeners ***/
    findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        // getCheckedRadioButtonId returns -1 when no button is checked, and the next test handles
        // that case first.
        int selectedId = typeRadioGroup.getCheckedRadioButtonId();

        // No enquiry type selected
        if (selectedId == -1) {
          new AlertDialog.Builder(AccountEnquiryActivity.this)
                  .setMessage("Please select Type of Enquiry.")
                  .setTitle("Hmmm...")
                  .setIcon(R.mipmap.ic_launcher)
                  .setCancelable(false)
                  .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                    }
                  }).show();
        } else {
          // Blank or whitespace-only details are refused with a toast, but the text sent later is
          // the untrimmed original.
          if (detailsInput.getText().toString().trim().equalsIgnoreCase("")) {
            Toast.makeText(AccountEnquiryActivity.this, "Please fill in all required fields", Toast.LENGTH_SHORT).show();
          } else {
            hideKeyboard();
            // The code sent depends on the button's visible label, compared ignoring case.
            // Compliment becomes COMPLIMENT, Complaint becomes COMPLAINT and every other label
            // becomes OTHER.
            RadioButton radioButton = (RadioButton) findViewById(selectedId);
            String enquiryTypeString = radioButton.getText().toString();
            if (enquiryTypeString.equalsIgnoreCase("Compliment")) {
              enquiryType = "COMPLIMENT";
            } else if (enquiryTypeString.equalsIgnoreCase("Complaint")) {
              enquiryType = "COMPLAINT";
            } else {
              enquiryType = "OTHER";
            }

            // The dialog is not cancelable, which keeps the user from pressing Send again until a
            // callback dismisses it.
            progressDialog = new ProgressDialog(AccountEnquiryActivity.this);
            progressDialog.setMessage("Processing ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            sendEnquiry();
          }

        }
      }
    });

    // Any touch on the parent view hides the keyboard, and returning true consumes the event so it
    // goes no further.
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
    // Views are looked up only after setContentView, since findViewById finds nothing before the
    // layout is set.
    setContentView(R.layout.activity_accountenquiry);

    setupToolbar();

    // Both fields are assigned before the listeners are registered, because the click handler and
    // sendEnquiry read them.
    typeRadioGroup = (RadioGroup)findViewById(R.id.typeenquiry);
    detailsInput = (TextInputEditText)findViewById(R.id.detailsenquiry);

    setupListeners();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    // For the back key the screen closes with the slide animation, and the event is still passed to
    // the superclass.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      hideKeyboard();
      finish();
      overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }
    return super.onKeyDown(keyCode, keyEvent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // The home item closes the screen the same way, and returning true marks the menu event as
    // handled.
    if (menuItem.getItemId() == android.R.id.home) {
      hideKeyboard();
      finish();
      overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
      return true;
    }

    return super.onOptionsItemSelected(menuItem);
  }

}
