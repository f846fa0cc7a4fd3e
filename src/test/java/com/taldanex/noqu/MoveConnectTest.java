/*
 * Tests the move-and-connect menu and its two request forms. The menu shows the new-connection
 * button according to the newconnection preference. Each form is filled with type, gets its date
 * from the picker in pickDateInAWeek and is sent with alertAfterClick, which returns the message
 * of the answer dialog. lastRequest then reads what the backend recorded, so the tests check both
 * what the user sees and the fields sent. The helpers are static and package-visible.
 */
package com.taldanex.noqu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.taldanex.noqu.activity.MoveConnectActivity;
import com.taldanex.noqu.activity.MovePropertyActivity;
import com.taldanex.noqu.activity.NewConnectionActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import testsupport.BackendStub;
import testsupport.Session;

/** Move and connect: the menu, the move-out and new-connection forms, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoveConnectTest {

    @Before
    public void setUp() {
        BackendStub.reset();
    }

    @Test
    public void menuOpensEachFormWhileItsFlagAllows() {
        // With the flag false the new-connection button is hidden, while moving property stays
        // available.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("newconnection", false).apply();
        AppCompatActivity menu = Robolectric.buildActivity(MoveConnectActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.btnNewConnection).getVisibility());
        menu.findViewById(R.id.btnMoveProperty).performClick();
        assertEquals(MovePropertyActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // A fresh menu is built after the flag is set, so the new value is in place before that
        // screen's setup.
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean("newconnection", true).apply();
        AppCompatActivity again = Robolectric.buildActivity(MoveConnectActivity.class).setup().get();
        again.findViewById(R.id.btnNewConnection).performClick();
        assertEquals(NewConnectionActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moveOutStopsOnEmptyFieldThenIsRecordedWithPickedDate() throws Exception {
        Session.signIn("alice@example.com", "alicepass1");
        AppCompatActivity form = Robolectric.buildActivity(MovePropertyActivity.class).setup().get();
        type(form, R.id.newaddress, "4 Reef Lane, Lautoka");
        type(form, R.id.contactphonenumber, "9201111");
        type(form, R.id.preferredtime, "Morning");
        // Every field but the date is filled, so the send is refused with a toast and no request.
        form.findViewById(R.id.btnSend).performClick();
        assertEquals("Please fill in all required fields", ShadowToast.getTextOfLatestToast());

        String date = pickDateInAWeek(form);
        // After an accepted send the form is cleared, as the empty address shows.
        assertEquals("Your request has been sent to our team for review and action.", alertAfterClick(form, R.id.btnSend));
        assertEquals("", ((TextView) form.findViewById(R.id.newaddress)).getText().toString());
        // The recorded request carries Alice's account and the four fields in form order, with the
        // date taken from the picker.
        JSONObject request = lastRequest("PORTAL|ACCOUNTMOVE");
        assertEquals("100200301", request.getString("accountIdentifier"));
        // JSON serialisation may escape slashes, so they are turned back to plain slashes before
        // the dd/MM/yyyy date is compared.
        assertEquals("[{\"id\":\"New Address\",\"value\":\"4 Reef Lane, Lautoka\"},{\"id\":\"Contact Number\",\"value\":\"9201111\"},"
                + "{\"id\":\"Date Required\",\"value\":\"" + date + "\"},{\"id\":\"Preferred Time\",\"value\":\"Morning\"}]",
                request.getJSONArray("Fields").toString().replace("\\/", "/"));
    }

    @Test
    public void newConnectionIsRecordedWithPickedDateAndRefusalShowsBackendDescription() throws Exception {
        Session.signIn("bob@example.com", "bobpass22");
        AppCompatActivity form = Robolectric.buildActivity(NewConnectionActivity.class).setup().get();
        type(form, R.id.addressforsupply, "9 Hill Street, Nadi");
        type(form, R.id.contactphonenumber, "9203344");
        type(form, R.id.preferredtime, "Afternoon");
        String date = pickDateInAWeek(form);
        assertEquals("Your request has been sent to our team for review and action.", alertAfterClick(form, R.id.btnSend));
        JSONObject request = lastRequest("PORTAL|ACCOUNTNEWPROP");
        assertEquals("100200302", request.getString("accountIdentifier"));
        // Field index 2 is the date, the third entry, as in the move-out form.
        assertEquals(date, request.getJSONArray("Fields").getJSONObject(2).getString("value"));

        // The form is filled again, this time with a past date typed straight into the field
        // instead of picked.
        type(form, R.id.addressforsupply, "9 Hill Street, Nadi");
        type(form, R.id.contactphonenumber, "9203344");
        type(form, R.id.preferredtime, "Afternoon");
        type(form, R.id.daterequired, "01/01/2020");
        // The backend's refusal description is shown as the message.
        assertEquals("date - Date Required cannot be in the past.", alertAfterClick(form, R.id.btnSend));
        // The same reference number as before, so the refused send added no new request of this
        // type.
        assertEquals(request.getString("referenceNumber"), lastRequest("PORTAL|ACCOUNTNEWPROP").getString("referenceNumber"));
    }

    /** Taps the date field, chooses the day a week ahead in the picker and taps OK; returns the field's text. */
    static String pickDateInAWeek(AppCompatActivity form) {
        form.findViewById(R.id.daterequired).performClick();
        // The picker is a fragment added after the click, so the helper waits until it appears
        // under its tag.
        Session.waitUntil(() -> form.getSupportFragmentManager().findFragmentByTag("Datepickerdialog") != null);
        DatePickerDialog picker = (DatePickerDialog) form.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        Calendar day = Calendar.getInstance();
        // Calendar.add carries into the next month or year, for example from day 28 of a 30-day
        // month to day 5 of the next.
        day.add(Calendar.DAY_OF_MONTH, 7);
        // Calendar.MONTH is zero-based and is passed to the picker unchanged.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((DialogFragment) picker).getDialog().findViewById(R.id.mdtp_ok).performClick();
        // The expected field text uses the dd/MM/yyyy pattern.
        String date = new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
        assertEquals(date, ((TextView) form.findViewById(R.id.daterequired)).getText().toString());
        return date;
    }

    static void type(AppCompatActivity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps the button and returns the message of the dialog that the answer brings, closing it with Okay. */
    static String alertAfterClick(AppCompatActivity form, int button) {
        // Clearing earlier dialogs keeps a leftover one from ending the wait.
        ShadowAlertDialog.reset();
        form.findViewById(button).performClick();
        // The instanceof test also rules out null before any dialog appears, and the
        // ProgressDialog check passes over the wait dialog.
        Session.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Draining the looper lets the Okay click's handling finish before the caller checks the
        // form.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    /** The backend's newest service request of this type. */
    static JSONObject lastRequest(String type) throws Exception {
        JSONArray requests = BackendStub.state().getJSONArray("requests");
        // The loop has no bound: it searches from the newest request down, and a type that never
        // appears drives the index below zero, where getJSONObject throws and fails the test.
        for (int i = requests.length() - 1; ; i--) {
            if (requests.getJSONObject(i).getString("serviceOrderType").equals(type)) {
                return requests.getJSONObject(i);
            }
        }
    }
}
