/*
 * Collects answers to an account survey from eleven radio groups and two free-text fields, turns
 * each chosen option's label into a numeric code, and sends everything as query parameters of one
 * HTTP GET, along with identity values read from default shared preferences. onCreate binds the
 * views and wires the listeners. The send button checks that every group has a selection, fills
 * the answer fields, shows a blocking progress dialog and then calls submitSurvey. submitSurvey
 * enqueues the request, and its callbacks post alert dialogs to the UI thread, chosen by the
 * server's "response" field. Swipe right, the back key and the toolbar up button all hide the
 * keyboard and close the screen with the same slide animation.
 */
package com.taldanex.noqu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ListTouchCallback;
import app.core.ActivityThemeHelper;

public class AccountSurveyActivity extends AppCompatActivity
{
    /**
     * Shared between the send click handler, which creates and shows a new instance on every valid
     * send, and the async request callbacks, which dismiss it; each send replaces the previous
     * reference.
     */
    ProgressDialog progressDialog;

    /**
     * The eleven RadioGroup fields must all have a selection before anything is sent; the two
     * TextInputEditText fields are optional and are sent exactly as typed, including empty.
     */
    RadioGroup genderGroup;
    RadioGroup ageGroup;
    RadioGroup durationGroup;
    RadioGroup satisfactionGroup;
    RadioGroup recommendGroup;
    RadioGroup continueGroup;
    TextInputEditText suggestionsInput;
    RadioGroup supportSatisfactionGroup;
    RadioGroup staffSatisfactionGroup;
    RadioGroup followUpGroup;
    RadioGroup problemResolvedGroup;
    RadioGroup frequencyGroup;
    TextInputEditText anySuggestionsInput;

    /**
     * Numeric answer codes stored as strings, written by the click handler just before
     * submitSurvey reads them; they stay empty until the first valid send and then keep the values
     * from the last send.
     */
    String genderAnswer = "";
    String ageAnswer = "";
    String durationAnswer = "";
    String satisfactionAnswer = "";
    String recommendAnswer = "";
    String continueAnswer = "";
    String supportAnswer = "";
    String staffAnswer = "";
    String followUpAnswer = "";
    String problemTimeAnswer = "";
    String frequencyAnswer = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every id looked up below must exist in this layout; findViewById returns null for a
        // missing id, and the later calls on these fields would then throw a NullPointerException.
        setContentView(R.layout.activity_accountsurvey);

        initToolbar();

        genderGroup = (RadioGroup) findViewById(R.id.indicategender);
        ageGroup = (RadioGroup) findViewById(R.id.agerange);
        durationGroup = (RadioGroup) findViewById(R.id.howlong);
        satisfactionGroup = (RadioGroup) findViewById(R.id.ratesatisfaction);
        recommendGroup = (RadioGroup) findViewById(R.id.recommendfriend);
        continueGroup = (RadioGroup) findViewById(R.id.continuebusiness);
        suggestionsInput = (TextInputEditText) findViewById(R.id.suggestionimprovements);
        supportSatisfactionGroup = (RadioGroup) findViewById(R.id.satisfiedcustomersupport);
        staffSatisfactionGroup = (RadioGroup) findViewById(R.id.satisfiedsupportstaff);
        followUpGroup = (RadioGroup) findViewById(R.id.offerfollowup);
        problemResolvedGroup = (RadioGroup) findViewById(R.id.resolveproblem);
        frequencyGroup = (RadioGroup) findViewById(R.id.howmanytimes);
        anySuggestionsInput = (TextInputEditText) findViewById(R.id.anysuggestions);

        // The click handler reads the group fields when the button is tapped rather than when it
        // is installed, so it sees the views bound just above.
        setupListeners();
    }

    /**
     * Installs the toolbar as the action bar with the survey title and an up arrow, which
     * onOptionsItemSelected handles as android.R.id.home, applies the status bar colour through
     * the helper, and attaches a swipe listener to the scroll view.
     */
    private void initToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.accountsurvey));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);
        // Only onSwipeRight is overridden on this ListTouchCallback; it closes the screen the same
        // way as the back key and the up button.
        findViewById(R.id.nested_scroll_view).setOnTouchListener(new ListTouchCallback(this)
        {
            @Override
            public void onSwipeRight()
            {
                // Hides the keyboard while the window still has a focused view, before finish
                // starts tearing the activity down.
                hideKeyboard();

                finish();
                // Called right after finish so the closing transition uses this animation pair;
                // the same pair is used on every exit path.
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });
    }

    /**
     * Uses the focused view's window token. When nothing has focus, getCurrentFocus returns null
     * and the call throws; the empty catch swallows that, so the method then does nothing.
     */
    private void hideKeyboard()
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Installs the send button handler, which validates, maps and submits the answers, and a touch
     * handler on the parent view that dismisses the keyboard.
     */
    void setupListeners()
    {
        View sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getCheckedRadioButtonId returns -1 when no button in the group is checked; the
                // condition below relies on that value.
                int genderId = genderGroup.getCheckedRadioButtonId();
                int ageId = ageGroup.getCheckedRadioButtonId();
                int durationId = durationGroup.getCheckedRadioButtonId();
                int satisfactionId = satisfactionGroup.getCheckedRadioButtonId();
                int recommendId = recommendGroup.getCheckedRadioButtonId();
                int continueId = continueGroup.getCheckedRadioButtonId();

                int supportId = supportSatisfactionGroup.getCheckedRadioButtonId();
                int staffId = staffSatisfactionGroup.getCheckedRadioButtonId();
                int followUpId = followUpGroup.getCheckedRadioButtonId();
                int problemId = problemResolvedGroup.getCheckedRadioButtonId();
                int frequencyId = frequencyGroup.getCheckedRadioButtonId();

                // Every one of the eleven groups must have a checked button. The text inputs are
                // not checked, so a send can go through with both of them empty. If any group is
                // unanswered, the else branch shows an alert and nothing is sent.
                if (genderId != -1 &&
                    ageId != -1 &&
                    durationId != -1 &&
                    satisfactionId != -1 &&
                    recommendId != -1 &&
                    continueId != -1 &&
                    supportId != -1 &&
                    staffId != -1 &&
                    followUpId != -1 &&
                    problemId != -1 &&
                    frequencyId != -1)
                {
                    // Hides the keyboard before the progress dialog covers the screen.
                    hideKeyboard();

                    // Each id came from a checked button in its group, so findViewById resolves it
                    // to that RadioButton in this layout.
                    RadioButton genderRb = (RadioButton) findViewById(genderId);
                    RadioButton ageRb = (RadioButton) findViewById(ageId);
                    RadioButton durationRb = (RadioButton) findViewById(durationId);
                    RadioButton satisfactionRb = (RadioButton) findViewById(satisfactionId);
                    RadioButton recommendRb = (RadioButton) findViewById(recommendId);
                    RadioButton continueRb = (RadioButton) findViewById(continueId);

                    RadioButton supportRb = (RadioButton) findViewById(supportId);
                    RadioButton staffRb = (RadioButton) findViewById(staffId);
                    RadioButton followRb = (RadioButton) findViewById(followUpId);
                    RadioButton problemRb = (RadioButton) findViewById(problemId);
                    RadioButton frequencyRb = (RadioButton) findViewById(frequencyId);

                    // Codes are chosen by comparing the button's displayed text case-insensitively
                    // with fixed English labels. Any label that matches none of them falls through
                    // to the final else. For example, "female" gives "2", and any other text gives
                    // "0".
                    String genderStr = genderRb.getText().toString();
                    if (genderStr.equalsIgnoreCase("Male")) genderAnswer = "1";
                    else if (genderStr.equalsIgnoreCase("Female")) genderAnswer = "2";
                    else genderAnswer = "0";

                    // The seven age ranges map in order to "1" through "7"; "25 - 34" gives "3". A
                    // label must include the spaces around the hyphen to match, and anything
                    // unmatched gives "0".
                    String ageStr = ageRb.getText().toString();
                    if (ageStr.equalsIgnoreCase("Younger than 18")) ageAnswer = "1";
                    else if (ageStr.equalsIgnoreCase("18 - 24")) ageAnswer = "2";
                    else if (ageStr.equalsIgnoreCase("25 - 34")) ageAnswer = "3";
                    else if (ageStr.equalsIgnoreCase("35 - 44")) ageAnswer = "4";
                    else if (ageStr.equalsIgnoreCase("45 - 54")) ageAnswer = "5";
                    else if (ageStr.equalsIgnoreCase("55 - 64")) ageAnswer = "6";
                    else if (ageStr.equalsIgnoreCase("65 or older")) ageAnswer = "7";
                    else ageAnswer = "0";

                    // This scale starts at "0". The last option has no explicit check, so every
                    // label not listed here, including the fifth choice, gives "4".
                    String durationStr = durationRb.getText().toString();
                    if (durationStr.equalsIgnoreCase("Less than 6 months")) durationAnswer = "0";
                    else if (durationStr.equalsIgnoreCase("6 months to less than 1 year")) durationAnswer = "1";
                    else if (durationStr.equalsIgnoreCase("1 to less than 3 years")) durationAnswer = "2";
                    else if (durationStr.equalsIgnoreCase("3 to less than 5 years")) durationAnswer = "3";
                    else durationAnswer = "4";

                    // A descending five-point scale: "Very satisfied" gives "5" and "Somewhat
                    // dissatisfied" gives "2". Any other label, including the lowest choice, gives
                    // "1".
                    String satisfactionStr = satisfactionRb.getText().toString();
                    if (satisfactionStr.equalsIgnoreCase("Very satisfied")) satisfactionAnswer = "5";
                    else if (satisfactionStr.equalsIgnoreCase("Somewhat satisfied")) satisfactionAnswer = "4";
                    else if (satisfactionStr.equalsIgnoreCase("Neutral")) satisfactionAnswer = "3";
                    else if (satisfactionStr.equalsIgnoreCase("Somewhat dissatisfied")) satisfactionAnswer = "2";
                    else satisfactionAnswer = "1";

                    // The same five-point scheme, with likelihood labels; "Neutral" gives "3" and
                    // anything unmatched gives "1".
                    String recommendStr = recommendRb.getText().toString();
                    if (recommendStr.equalsIgnoreCase("Very likely")) recommendAnswer = "5";
                    else if (recommendStr.equalsIgnoreCase("Somewhat likely")) recommendAnswer = "4";
                    else if (recommendStr.equalsIgnoreCase("Neutral")) recommendAnswer = "3";
                    else if (recommendStr.equalsIgnoreCase("Somewhat unlikely")) recommendAnswer = "2";
                    else recommendAnswer = "1";

                    // Same likelihood mapping as the recommend question, applied to the continue
                    // question.
                    String continueStr = continueRb.getText().toString();
                    if (continueStr.equalsIgnoreCase("Very likely")) continueAnswer = "5";
                    else if (continueStr.equalsIgnoreCase("Somewhat likely")) continueAnswer = "4";
                    else if (continueStr.equalsIgnoreCase("Neutral")) continueAnswer = "3";
                    else if (continueStr.equalsIgnoreCase("Somewhat unlikely")) continueAnswer = "2";
                    else continueAnswer = "1";

                    // Same satisfaction mapping as above, applied to customer support.
                    String supportStr = supportRb.getText().toString();
                    if (supportStr.equalsIgnoreCase("Very satisfied")) supportAnswer = "5";
                    else if (supportStr.equalsIgnoreCase("Somewhat satisfied")) supportAnswer = "4";
                    else if (supportStr.equalsIgnoreCase("Neutral")) supportAnswer = "3";
                    else if (supportStr.equalsIgnoreCase("Somewhat dissatisfied")) supportAnswer = "2";
                    else supportAnswer = "1";

                    // Same satisfaction mapping again, applied to support staff.
                    String staffStr = staffRb.getText().toString();
                    if (staffStr.equalsIgnoreCase("Very satisfied")) staffAnswer = "5";
                    else if (staffStr.equalsIgnoreCase("Somewhat satisfied")) staffAnswer = "4";
                    else if (staffStr.equalsIgnoreCase("Neutral")) staffAnswer = "3";
                    else if (staffStr.equalsIgnoreCase("Somewhat dissatisfied")) staffAnswer = "2";
                    else staffAnswer = "1";

                    // A binary answer: only a "Yes" label, in any case, gives "1"; every other
                    // label gives "0".
                    String followStr = followRb.getText().toString();
                    if (followStr.equalsIgnoreCase("Yes")) followUpAnswer = "1";
                    else followUpAnswer = "0";

                    // Seven time labels map in order to "1" through "7"; for example, "Next day"
                    // gives "6". Any other label gives "8".
                    String problemStr = problemRb.getText().toString();
                    if (problemStr.equalsIgnoreCase("Less than 5 minutes")) problemTimeAnswer = "1";
                    else if (problemStr.equalsIgnoreCase("5 minutes to less than 10 minutes")) problemTimeAnswer = "2";
                    else if (problemStr.equalsIgnoreCase("10 minutes to less than 20 minutes")) problemTimeAnswer = "3";
                    else if (problemStr.equalsIgnoreCase("20 minutes to less than 30 minutes")) problemTimeAnswer = "4";
                    else if (problemStr.equalsIgnoreCase("30 minutes or more")) problemTimeAnswer = "5";
                    else if (problemStr.equalsIgnoreCase("Next day")) problemTimeAnswer = "6";
                    else if (problemStr.equalsIgnoreCase("More than a day")) problemTimeAnswer = "7";
                    else problemTimeAnswer = "8";

                    // Four labels map to "1" through "4"; any other label, including the remaining
                    // option, gives "5".
                    String frequencyStr = frequencyRb.getText().toString();
                    if (frequencyStr.equalsIgnoreCase("Once")) frequencyAnswer = "1";
                    else if (frequencyStr.equalsIgnoreCase("Twice")) frequencyAnswer = "2";
                    else if (frequencyStr.equalsIgnoreCase("Three times")) frequencyAnswer = "3";
                    else if (frequencyStr.equalsIgnoreCase("More than three times")) frequencyAnswer = "4";
                    else frequencyAnswer = "5";

                    // Not cancelable, so it blocks the screen until a request callback dismisses
                    // it.
                    progressDialog = new ProgressDialog(AccountSurveyActivity.this);
                    progressDialog.setMessage("Processing ...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Must come after all the answer fields above are set, because submitSurvey
                    // reads them when it builds the URL.
                    submitSurvey();
                }
                else
                {
                    // Shown when at least one group is unanswered; the single button only closes
                    // the dialog and leaves the form as it was.
                    new AlertDialog.Builder(AccountSurveyActivity.this)
                    .setMessage("Please fill in all required fields")
                    .setTitle("Hmmm...")
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .setPositiveButton("Okay",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            })
                    .show();
                }
            }
        });

        // Returning true consumes touch events delivered to the parent view itself, after the
        // keyboard is hidden.
        View parentView = findViewById(R.id.parentview);
        parentView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                hideKeyboard();
                return true;
            }
        });
    }

    /**
     * Reads the e-mail, device id, account identifier and token from default shared preferences.
     * Any key that is missing yields "" and is still sent, as an empty parameter or an empty
     * header. It then builds a client with 30-second connect and read timeouts, assembles the GET
     * URL with the identity parameters and q1 to q13, adds the token header and enqueues the call
     * without blocking.
     */
    private void submitSurvey()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AccountSurveyActivity.this);
        String emailaddress = sp.getString("EMAILADDRESS", "");
        String deviceid = sp.getString("DEVICEID", "");
        String accountIdentifier = sp.getString("ACTIVEACCESSIBLEACCOUNTS", "");
        String usertoken = sp.getString("token", "");

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        // Both modern and compatible TLS configurations are allowed for the connection.
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        HttpUrl.Builder httpBuilder = HttpUrl.parse("https://apps.utility.example:18082/v10/accountsurvey.php").newBuilder();

        // addQueryParameter encodes each value, so free text containing spaces or "&" stays a
        // single parameter value.
        httpBuilder.addQueryParameter("email", emailaddress);
        httpBuilder.addQueryParameter("deviceid", deviceid);
        httpBuilder.addQueryParameter("accountidentifier", accountIdentifier);

        // q1 to q13 follow the on-screen question order. q7 and q13 carry the raw text of the two
        // inputs, read at this moment; the rest carry the codes set by the click handler. For
        // example, a "Female" answer sends q1=2.
        httpBuilder.addQueryParameter("q1", genderAnswer);
        httpBuilder.addQueryParameter("q2", ageAnswer);
        httpBuilder.addQueryParameter("q3", durationAnswer);
        httpBuilder.addQueryParameter("q4", satisfactionAnswer);
        httpBuilder.addQueryParameter("q5", recommendAnswer);
        httpBuilder.addQueryParameter("q6", continueAnswer);
        httpBuilder.addQueryParameter("q7", suggestionsInput.getText().toString());
        httpBuilder.addQueryParameter("q8", supportAnswer);
        httpBuilder.addQueryParameter("q9", staffAnswer);
        httpBuilder.addQueryParameter("q10", followUpAnswer);
        httpBuilder.addQueryParameter("q11", problemTimeAnswer);
        httpBuilder.addQueryParameter("q12", frequencyAnswer);
        httpBuilder.addQueryParameter("q13", anySuggestionsInput.getText().toString());

        String url = httpBuilder.build().toString();

        // The user token travels in a request header named "token", not in the query string.
        Request.Builder requestBuilder = new Request.Builder()
                .header("token", usertoken)
                .url(url);

        Request surveyRequest = requestBuilder.build();

        // enqueue runs the call off the main thread and invokes these callbacks on a background
        // thread, so all dialog work is wrapped in runOnUiThread.
        client.newCall(surveyRequest).enqueue(new Callback()
        {
            @Override
            public void onFailure(Request request, IOException e)
            {
                // Reached on an IOException, such as a connection failure or one of the 30-second
                // timeouts; it dismisses the spinner and shows a generic error.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressDialog.dismiss();

                        new AlertDialog.Builder(AccountSurveyActivity.this)
                        .setMessage("Something went wrong. Please try again later.")
                        .setTitle("Oooopss...")
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(false)
                        .setPositiveButton("Okay",
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            })
                        .show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException
            {
                // Dismissed at the start of onResponse, so the spinner is closed on both the error
                // and the success branches below.
                progressDialog.dismiss();

                // isSuccessful is false for status codes outside 200–299. The body is closed
                // without being read, and a generic error is shown.
                if (!response.isSuccessful())
                {
                    response.body().close();
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            new AlertDialog.Builder(AccountSurveyActivity.this)
                            .setMessage("Something went wrong. Please try again later.")
                            .setTitle("Oooopss...")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setPositiveButton("Okay",
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                })
                            .show();
                        }
                    });
                }
                else
                {
                    try
                    {
                        // The body is read once, here on the callback thread. "response" is
                        // required: getString throws a JSONException if it is absent, and the
                        // outer catch turns that into the generic error. The JSONObject is final
                        // so the Runnable can still read the optional fields below.
                        String jsonData = response.body().string();
                        final JSONObject jObject = new JSONObject(jsonData);
                        final String responseCode = jObject.getString("response");

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // "Z", compared case-insensitively, is treated as success. It
                                // shows a thank-you dialog and clears the two text inputs, while
                                // all radio selections stay as they are.
                                if (responseCode.equalsIgnoreCase("Z"))
                                {
                                    new AlertDialog.Builder(AccountSurveyActivity.this)
                                    .setMessage("Your time spent on this survey is greatly appreciated.")
                                    .setTitle("Thank You!")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay",
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    dialog.cancel();
                                                }
                                            })
                                    .show();

                                    suggestionsInput.setText("");
                                    anySuggestionsInput.setText("");
                                }
                                else if (responseCode.equalsIgnoreCase("Y"))
                                {
                                    try
                                    {
                                        String badFieldDescription = jObject.getString("badFieldDescription");
                                        String badFieldId = jObject.getString("badFieldId");

                                        new AlertDialog.Builder(AccountSurveyActivity.this)
                                                .setMessage(badFieldId + " - " + badFieldDescription)
                                                .setTitle("Hmmm...")
                                                .setIcon(R.mipmap.ic_launcher)
                                                .setCancelable(false)
                                                .setPositiveButton("Okay",
                                                        new DialogInterface.OnClickListener()
                                                        {
                                                            public void onClick(DialogInterface dialog, int id)
                                                            {
                                                                dialog.cancel();
                                                            }
                                                        })
                                                .show();
                                    }
                                    catch (JSONException e)
                                    {
                                        new AlertDialog.Builder(AccountSurveyActivity.this)
                                        .setMessage("Something went wrong. Please try again later.")
                                        .setTitle("Oooopss...")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Okay",
                                                new DialogInterface.OnClickListener()
                                                {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    dialog.cancel();
                                                }
                                        })
                                        .show();
                                    }
                                }
                                else if (responseCode.equalsIgnoreCase("UNAVAILABLE"))
                                {
                                    new AlertDialog.Builder(AccountSurveyActivity.this)
                                    .setMessage("This app this currenly unavailable. Please try again later.")
                                    .setTitle("Hmmm...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay",
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    dialog.cancel();
                                                }
                                            })
                                    .show();
                                }
                                else
                                {
                                    new AlertDialog.Builder(AccountSurveyActivity.this)
                                    .setMessage("Something went wrong. Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay",
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                dialog.cancel();
                                            }
                                        })
                                    .show();
                                }
                            }
                        });
                    }
                    catch (JSONException e)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                new AlertDialog.Builder(AccountSurveyActivity.this)
                                .setMessage("Something went wrong. Please try again later.")
                                .setTitle("Oooopss...")
                                .setIcon(R.mipmap.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton("Okay",
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    })
                                .show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The back key hides the keyboard and finishes with the slide animation, but the event is
     * still passed to super afterwards. All other keys go straight to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            hideKeyboard();

            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * android.R.id.home is the up arrow enabled in initToolbar. Returning true marks the item as
     * handled, and any other item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            hideKeyboard();

            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
