/*
 * Tests the property and meter screens: the property list and its buttons, the meter event list
 * with its bar chart, the larger graph screen, reading submission and an expired session. Each
 * test signs in, opens a screen with a PropertyIdentifier extra through open() and waits for the
 * asynchronous load before reading views. dialogAfter and send turn a click into the message of
 * the dialog that answers it, passing over the progress dialog shown meanwhile. The backend is
 * reset before each test, so a reading submitted in one test cannot show up in another.
 */
package com.taldanex.noqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Session.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.taldanex.noqu.activity.LoginActivity;
import com.taldanex.noqu.activity.MeterActivity;
import com.taldanex.noqu.activity.MeterGraphActivity;
import com.taldanex.noqu.activity.PropertyActivity;
import com.taldanex.noqu.activity.SubmitMeterReadingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.AccountDatabase;
import com.github.mikephil.charting.data.BarEntry;
import testsupport.BackendStub;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class MetersTest {

    @Before
    public void freshBackend() {
        BackendStub.reset();
    }

    private static String text(View parent, int id) {
        // Any view of another type under that id fails the cast and so the test.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The bars' month labels and values, left to right. */
    private static List<String> bars(BarChart chart) {
        List<String> bars = new ArrayList<>();
        for (BarEntry point : chart.getData().getDataSet().getEntries()) {
            // Each entry becomes its x label from the axis formatter plus its y value truncated to
            // an int, for example Oct=540.
            bars.add(chart.getXAxis().getValueFormatter().getFormattedValue(point.getX()) + "=" + (int) point.getY());
        }
        return bars;
    }

    private static <T extends Activity> T open(Class<T> screen, String propertyIdentifier) {
        // The meter screens take the property from this extra, for example P-5001.
        Intent intent = new Intent().putExtra("PropertyIdentifier", propertyIdentifier);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static MeterActivity loadedMeters(String propertyIdentifier) {
        MeterActivity meters = open(MeterActivity.class, propertyIdentifier);
        // The progress view is hidden once loading is done, so it serves as the readiness signal.
        waitUntil(() -> meters.findViewById(R.id.progress).getVisibility() == View.GONE);
        return meters;
    }

    private static String dialogAfter(Runnable action) {
        // Remembers the latest dialog so that one already shown before the action cannot end the
        // wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        // A ProgressDialog is an AlertDialog subclass, so it is skipped and the wait ends on the
        // answering dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static SubmitMeterReadingActivity submitScreen(String propertyIdentifier) {
        SubmitMeterReadingActivity submit = open(SubmitMeterReadingActivity.class, propertyIdentifier);
        // The meterserial field is filled once the screen's data arrives; in these tests it holds
        // the last reading, 10450 for P-5001.
        waitUntil(() -> !text(submit.getWindow().getDecorView(), R.id.meterserial).isEmpty());
        return submit;
    }

    private static String send(SubmitMeterReadingActivity submit, String reading) {
        ((TextView) submit.findViewById(R.id.meterreading)).setText(reading);
        return dialogAfter(() -> submit.findViewById(R.id.btnSend).performClick());
    }

    @Test
    public void eachPropertyShowsItsOwnServiceDatesAndOpensItsMeterScreens() {
        Session.signIn("bob@example.com", "bobpass22");
        PropertyActivity properties = Robolectric.buildActivity(PropertyActivity.class).setup().get();
        ListView list = properties.findViewById(R.id.listviewproperties);
        // Bob has two properties, so a count of 2 means loading is done.
        waitUntil(() -> list.getAdapter().getCount() == 2);

        // getView with no view to reuse builds each row fresh, whether on screen or not, so both
        // rows can be read and clicked.
        View nadi = list.getAdapter().getView(0, null, list);
        View ridge = list.getAdapter().getView(1, null, list);
        assertEquals("Unit 2, 18 Marine Drive, Nadi 15/11/2026 15/01/2027 14/01/2027", text(nadi, R.id.propertyaddress)
                + " " + text(nadi, R.id.invoicedto) + " " + text(nadi, R.id.nextinvoice) + " " + text(nadi, R.id.nextmeterreading));
        assertEquals("4 Ridge Street, Lautoka 30/11/2026 01/01/2027 22/12/2026", text(ridge, R.id.propertyaddress)
                + " " + text(ridge, R.id.invoicedto) + " " + text(ridge, R.id.nextinvoice) + " " + text(ridge, R.id.nextmeterreading));

        // Row 1 belongs to P-6001 and row 0 to P-6002, so each button must carry its own row's
        // identifier.
        ridge.findViewById(R.id.btnViewReadings).performClick();
        Intent next = shadowOf(properties).getNextStartedActivity();
        assertEquals(MeterActivity.class.getName() + " P-6001", next.getComponent().getClassName() + " " + next.getStringExtra("PropertyIdentifier"));
        nadi.findViewById(R.id.btnEnterReadings).performClick();
        next = shadowOf(properties).getNextStartedActivity();
        assertEquals(SubmitMeterReadingActivity.class.getName() + " P-6002", next.getComponent().getClassName() + " " + next.getStringExtra("PropertyIdentifier"));
    }

    @Test
    public void aStoredPropertyWithoutServicesEndsTheLoadWithThePropertiesBeforeIt() throws InterruptedException {
        Session.signIn("bob@example.com", "bobpass22");
        AccountDatabase database = new AccountDatabase(RuntimeEnvironment.getApplication()).open();
        ContentValues row = new ContentValues();
        // A property row with no stored services, written directly into the table.
        row.put("ID", 0);
        row.put("PROPERTYIDENTIFIER", "P-0000");
        row.put("SHORTADDRESS", "No services stored");
        database.insert("EFLPROPERTIES", row);
        database.close();

        PropertyActivity properties = Robolectric.buildActivity(PropertyActivity.class).setup().get();
        ListView list = properties.findViewById(R.id.listviewproperties);
        // The list still shows only Bob's two properties.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // A real 300 ms pause, after which the main looper must be idle, so the unreadable
        // property did not schedule the load again.
        Thread.sleep(300);
        assertTrue("the load is not started again", shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void meterScreenListsTheEventsAndChartsOneBarPerEvent() {
        Session.signIn("bob@example.com", "bobpass22");
        MeterActivity meters = loadedMeters("P-6001");

        // The action bar title names the meter.
        assertEquals("Meter E8812001", meters.getSupportActionBar().getTitle().toString());
        ListView list = meters.findViewById(R.id.listviewmeterreading);
        assertEquals(3, list.getAdapter().getCount());
        // Position 0 is the latest event; its consumption, 610, matches the last bar.
        View latest = list.getAdapter().getView(0, null, list);
        assertEquals("25 Nov 2026 Actual Reading 45210 610 USAGE (kWh) 31", text(latest, R.id.readingdate) + " "
                + text(latest, R.id.readingtype) + " " + text(latest, R.id.reading) + " " + text(latest, R.id.consumption)
                + " " + text(latest, R.id.consumptionunit) + " " + text(latest, R.id.dayslastreading));
        // One bar per event, oldest on the left; the first event's bar is 0.
        assertEquals("[Sep=0, Oct=540, Nov=610]", bars(meters.findViewById(R.id.metergraph)).toString());
    }

    @Test
    public void graphScreenOpenedFromTheMeterChartShowsTheFirstSixMonths() {
        Session.signIn("alice@example.com", "alicepass1");
        MeterActivity meters = loadedMeters("P-5001");

        meters.findViewById(R.id.metergraph).performClick();
        Intent next = shadowOf(meters).getNextStartedActivity();
        // The intent from the chart click is replayed into a new graph activity.
        MeterGraphActivity graph = Robolectric.buildActivity(MeterGraphActivity.class, next).setup().get();
        // Six monthly bars for P-5001.
        assertEquals("[Jun=301, Jul=290, Aug=287, Sep=305, Oct=298, Nov=312]", bars(graph.findViewById(R.id.metergraph)).toString());
        // The chart gets its size only once the looper runs, so the height check follows the idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("chart laid out with a height", graph.findViewById(R.id.metergraph).getHeight() > 0);
    }

    @Test
    public void submittedReadingIsConfirmedAndShownAsTheLastReadingNextTime() {
        Session.signIn("alice@example.com", "alicepass1");
        SubmitMeterReadingActivity submit = submitScreen("P-5001");
        assertEquals("10450", text(submit.getWindow().getDecorView(), R.id.meterserial));

        // 10500 is above the last reading of 10450, so it is accepted; a fresh submit screen then
        // shows 10500 as the last reading.
        assertEquals("Thank you - your submission was successful.", send(submit, "10500"));
        assertEquals("10500", text(submitScreen("P-5001").getWindow().getDecorView(), R.id.meterserial));
    }

    @Test
    public void emptyOrTooLowReadingIsRefusedWithItsMessage() {
        Session.signIn("alice@example.com", "alicepass1");
        SubmitMeterReadingActivity submit = submitScreen("P-5001");

        // Whitespace alone counts as empty; 100 is below the last reading, 10450, which the
        // refusal names.
        assertEquals("Please enter Meter Reading.", send(submit, "  "));
        assertEquals("The meter reading cannot be lower than the last reading of 10450.", send(submit, "100"));
    }

    @Test
    public void expiredSessionGoesToLoginWithThePreferencesWiped() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // No Session.signIn here: only an email and the token "expired", so the meter load meets a
        // session that is no longer valid.
        prefs.edit().putString("EMAILADDRESS", "alice@example.com").putString("token", "expired").apply();
        MeterActivity meters = open(MeterActivity.class, "P-5001");

        waitUntil(() -> shadowOf(meters).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(meters).getNextStartedActivity().getComponent().getClassName());
        // Going to login clears every preference, the two written above included.
        assertEquals(0, prefs.getAll().size());
    }
}
