/*
 * Drives the enquiry, recent-request, request-details, survey, join and password-reset screens
 * under Robolectric by setting their views and clicking their buttons. Each test checks both the
 * text shown on screen and what BackendStub recorded. Where a step needs a signed-in customer, the
 * test first calls Session.signIn. A flow that spans screens takes the Intent one activity started
 * and passes it to the next buildActivity call. Loading that happens in the background is awaited
 * with Session.waitUntil on a visible sign, such as a progress view turning GONE or a label
 * changing.
 */
package com.taldanex.noqu;

import static com.taldanex.noqu.MoveConnectTest.alertAfterClick;
import static com.taldanex.noqu.MoveConnectTest.lastRequest;
import static com.taldanex.noqu.MoveConnectTest.pickDateInAWeek;
import static com.taldanex.noqu.MoveConnectTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taldanex.noqu.activity.AccountEnquiryActivity;
import com.taldanex.noqu.activity.AccountSurveyActivity;
import com.taldanex.noqu.activity.JoinUsActivity;
import com.taldanex.noqu.activity.LoginActivity;
import com.taldanex.noqu.activity.PasswordResetActivity;
import com.taldanex.noqu.activity.RecentRequestActivity;
import com.taldanex.noqu.activity.RequestDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.BackendStub;
import testsupport.Session;

/** Enquiries, recent requests and their details, the survey, joining and password reset, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EnquiriesTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the stub's reset state instead of
        // values an earlier test set, such as the empty state planted in the retry test.
        BackendStub.reset();
    }

    @Test
    public void enquiryShowsInRecentRequestsAndItsDetailsOpen() throws Exception {
        Session.signIn("alice@example.com", "alicepass1");
        AppCompatActivity enquiry = Robolectric.buildActivity(AccountEnquiryActivity.class).setup().get();
        ((RadioGroup) enquiry.findViewById(R.id.typeenquiry)).check(R.id.typeenquiry_2);
        // Choosing an enquiry type but leaving the details empty must be refused with this toast.
        enquiry.findViewById(R.id.btnSend).performClick();
        assertEquals("Please fill in all required fields", ShadowToast.getTextOfLatestToast());
        type(enquiry, R.id.detailsenquiry, "Street light out on Harbour Road");
        assertEquals("Your request has been sent to our team for review and action.", alertAfterClick(enquiry, R.id.btnSend));
        // The reference number assigned to this enquiry is read from the last recorded
        // PORTAL|ACCOUNTENQUIRY request, so the list search below finds this enquiry rather than
        // an older one.
        String ref = lastRequest("PORTAL|ACCOUNTENQUIRY").getString("referenceNumber");

        AppCompatActivity recent = Robolectric.buildActivity(RecentRequestActivity.class).setup().get();
        ListView list = recent.findViewById(R.id.listviewrecentrequest);
        // The list fills in the background, so the test waits for the progress view to go GONE
        // before it reads the adapter.
        Session.waitUntil(() -> recent.findViewById(R.id.progress).getVisibility() == View.GONE);
        // Each row is built fresh through getView with no view to recycle. The loop keeps the last
        // row whose text is "Ref # " plus ref; if none matches, row stays null and text(row, ...)
        // below throws a NullPointerException.
        View row = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View candidate = list.getAdapter().getView(i, null, list);
            if (text(candidate, R.id.referencenumber).equals("Ref # " + ref)) {
                row = candidate;
            }
        }
        assertEquals("Account Enquiry", text(row, R.id.requesttype));
        assertEquals("LAST UPDATE", text(row, R.id.datecompletedlabel));
        row.findViewById(R.id.btnShowDetails).performClick();
        // The click only records the Intent. Building RequestDetailsActivity with that same Intent
        // passes along whatever extras the list put in it.
        Intent open = shadowOf(recent).getNextStartedActivity();
        assertEquals(RequestDetailsActivity.class.getName(), open.getComponent().getClassName());

        AppCompatActivity details = Robolectric.buildActivity(RequestDetailsActivity.class, open).setup().get();
        // The details arrive in the background; the request type changing to "Account Enquiry" is
        // the sign that they have loaded.
        Session.waitUntil(() -> text(details, R.id.requesttype).equals("Account Enquiry"));
        assertEquals("Ref # " + ref, text(details, R.id.referencenumber));
        LinearLayout fields = details.findViewById(R.id.requestdetails);
        StringBuilder shown = new StringBuilder();
        // Every child of requestdetails is read as a TextView and joined with a trailing '|', so
        // labels and values alternate. The typeenquiry_2 choice comes back as COMPLAINT and the
        // typed notes follow "Notes".
        for (int i = 0; i < fields.getChildCount(); i++) {
            shown.append(((TextView) fields.getChildAt(i)).getText()).append('|');
        }
        assertEquals("Type|COMPLAINT|Notes|Street light out on Harbour Road|", shown.toString());
    }

    @Test
    public void recentRequestsShowRetryForMalformedRowAndGoToLoginWhenExpired() {
        Session.signIn("alice@example.com", "alicepass1");
        // An empty state for row 700101 makes the screen show Retry instead of a list, so the
        // adapter count stays 0.
        BackendStub.set("700101", "state", "");
        AppCompatActivity recent = Robolectric.buildActivity(RecentRequestActivity.class).setup().get();
        Session.waitUntil(() -> recent.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) recent.findViewById(R.id.listviewrecentrequest)).getAdapter().getCount());

        // After this reset the retry is expected to meet an expired session. The screen must then
        // open LoginActivity, leave the token empty and finish itself.
        BackendStub.reset();
        recent.findViewById(R.id.btnRetry).performClick();
        // The Intent is peeked rather than taken while waiting, so the assertion below can still
        // take it with getNextStartedActivity.
        Session.waitUntil(() -> shadowOf(recent).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(recent).getString("token", ""));
        assertTrue(recent.isFinishing());
    }

    @Test
    public void surveyIsSubmittedAndRecorded() throws Exception {
        Session.signIn("bob@example.com", "bobpass22");
        AppCompatActivity survey = Robolectric.buildActivity(AccountSurveyActivity.class).setup().get();
        // Eleven radio groups; each gets its child at index 1 checked by id, which assumes every
        // group's second child is a radio button with an id.
        int[] groups = {R.id.indicategender, R.id.agerange, R.id.howlong, R.id.ratesatisfaction, R.id.recommendfriend,
                R.id.continuebusiness, R.id.satisfiedcustomersupport, R.id.satisfiedsupportstaff, R.id.offerfollowup,
                R.id.resolveproblem, R.id.howmanytimes};
        for (int group : groups) {
            RadioGroup radios = survey.findViewById(group);
            radios.check(radios.getChildAt(1).getId());
        }
        type(survey, R.id.suggestionimprovements, "Text me before visits");
        assertEquals("Your time spent on this survey is greatly appreciated.", alertAfterClick(survey, R.id.btnSend));
        // A successful send clears the form, which shows here as an empty suggestion field.
        assertEquals("", text(survey, R.id.suggestionimprovements));
        JSONArray surveys = BackendStub.state().getJSONArray("surveys");
        // The last entry in surveys is the one this test just sent.
        JSONObject answers = surveys.getJSONObject(surveys.length() - 1);
        assertEquals("100200302", answers.getString("accountIdentifier"));
        StringBuilder codes = new StringBuilder();
        // Reads q1 to q13 in order. The eleven radio answers fill every slot except q7, which
        // holds the suggestion text, and q13, which is empty. The same index-1 choice maps to
        // different codes per question (2, 1, 4, 0), and the empty q13 produces the closing "||".
        for (int q = 1; q <= 13; q++) {
            codes.append(answers.getString("q" + q)).append('|');
        }
        assertEquals("2|2|1|4|4|4|Text me before visits|4|4|0|2|2||", codes.toString());
    }

    @Test
    public void joiningFromLoginCreatesCustomerWhoThenSignsIn() throws Exception {
        AppCompatActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnJoinUs).performClick();
        // The Intent started by the Join Us button is reused to build the join screen, so the
        // screen gets the extras the login screen set.
        AppCompatActivity join = Robolectric.buildActivity(JoinUsActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ((RadioGroup) join.findViewById(R.id.yourcurrentsituation)).check(R.id.yourcurrentsituation_1);
        type(join, R.id.fullname, "Carla Diaz");
        type(join, R.id.addressforsupply, "7 Palm Avenue, Suva");
        type(join, R.id.emailaddress, "carla@example.com");
        type(join, R.id.contactphonenumber, "9305566");
        type(join, R.id.propertyidentifier, "P-7001");
        type(join, R.id.additionalinformation, "Moving in next week");
        pickDateInAWeek(join);
        assertEquals("Your request has been sent to our team for review and action.", alertAfterClick(join, R.id.btnSend));
        // After a successful send the form is cleared.
        assertEquals("", text(join, R.id.fullname));
        assertEquals("NEW", lastRequest("PORTAL|JOIN").getJSONArray("Fields").getJSONObject(0).getString("value"));

        // The stub keeps the password it created for the new customer under newCustomerPassword.
        // Signing in with it and reading back CUSTOMERNAME as the typed full name proves the join
        // made a customer who can sign in.
        Session.signIn("carla@example.com", BackendStub.state().getString("newCustomerPassword"));
        assertEquals("Carla Diaz", PreferenceManager.getDefaultSharedPreferences(login).getString("CUSTOMERNAME", ""));
    }

    @Test
    public void passwordResetRefusesUnknownEmailAndConfirmsKnownOne() throws Exception {
        AppCompatActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnForgotPassword).performClick();
        AppCompatActivity reset = Robolectric.buildActivity(PasswordResetActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // An unknown email paired with an account number gets the mismatch alert. The second try
        // changes only the email and keeps the account number.
        type(reset, R.id.emailaddress, "nobody@example.com");
        type(reset, R.id.accountnumber, "100200301");
        assertEquals("These details do not match our records - please try again.", alertAfterClick(reset, R.id.btnContinue));
        type(reset, R.id.emailaddress, "alice@example.com");
        assertEquals("Vinaka - we've sent you an email. Please check your email and follow the instructions.",
                alertAfterClick(reset, R.id.btnContinue));
        // A confirmed reset finishes the screen, and the last entry in passwordResets holds the
        // email that was accepted.
        assertTrue(reset.isFinishing());
        JSONArray resets = BackendStub.state().getJSONArray("passwordResets");
        assertEquals("alice@example.com", resets.getJSONObject(resets.length() - 1).getString("email"));
    }

    /**
     * parent may be a row View or an activity. Any other type throws a ClassCastException, and a
     * null parent throws a NullPointerException from findViewById.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((AppCompatActivity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
