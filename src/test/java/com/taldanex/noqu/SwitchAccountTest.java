/*
 * Checks the Switch account flow for a signed-in customer with two accounts. The account tab on
 * home opens the switcher, a row's button switches the active account, and an invalid token sends
 * the user back to sign-in. openSwitchAccount and switchTo repeat the user's taps across two
 * activities. Home is paused while the switcher is built from the intent home started, and it is
 * resumed once the switcher finishes. Results are read from the screens, from the default shared
 * preferences, and from row counts in the app's local database through rows.
 */
package com.taldanex.noqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Session.waitUntil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.taldanex.noqu.activity.HomeActivity;
import com.taldanex.noqu.activity.LoginActivity;
import com.taldanex.noqu.activity.SwitchAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import app.core.AccountDatabase;
import testsupport.Session;

/** My account's Switch account: the customer's accounts from accountlist.php, one chosen through accountdetails.php. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen, with room for both accounts' cards
public class SwitchAccountTest {
    /**
     * Both come from the one application, so these preferences are the same ones the activities
     * write.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void switchingToTheSecondAccountShowsItOnHome() throws Exception {
        // Signs in through Session so that home is built already signed in; openSwitchAccount then
        // waits for this customer's two accounts to be listed.
        Session.signIn("bob@example.com", "bobpass22");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();

        ListView accounts = openSwitchAccount(home).findViewById(R.id.listviewaccounts);
        assertEquals("Singh Holdings Ltd", text(accounts.getChildAt(1), R.id.customername));
        assertEquals("Account# 100200303", text(accounts.getChildAt(1), R.id.accountidentifier));
        assertEquals("$130.00", text(accounts.getChildAt(1), R.id.laststatement));
        // Before any switch, row 0's button is expected to be disabled, while row 1's button is
        // the one pressed below.
        assertFalse(accounts.getChildAt(0).findViewById(R.id.btnSwitchAccount).isEnabled());

        switchTo(home, accounts, 1);
        // Home is read after switchTo resumes it. Home formats the identifier as "Account #",
        // while the list row uses "Account# ".
        assertEquals("Singh Holdings Ltd", text(home.get().getWindow().getDecorView(), R.id.customername));
        assertEquals("Account #100200303", text(home.get().getWindow().getDecorView(), R.id.accountidentifier));
    }

    @Test
    public void switchingKeepsTheServicesAndBandsOfEveryProperty() throws Exception {
        Session.signIn("bob@example.com", "bobpass22");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Switching away first means the return switch below starts from the second account's
        // data, so the counts show that the first account's data was stored again.
        switchTo(home, openSwitchAccount(home).findViewById(R.id.listviewaccounts), 1);

        // Back to the first account: two properties, three services, five graph bands.
        switchTo(home, openSwitchAccount(home).findViewById(R.id.listviewaccounts), 0);
        // After returning, the preference names only the first account, and the local tables must
        // hold its rows rather than the second account's rows.
        assertEquals("100200302", prefs.getString("ACTIVEACCESSIBLEACCOUNTS", ""));
        assertEquals(3, rows("EFLSERVICES"));
        assertEquals(5, rows("EFLCONSUMPTIONGRAPHBAND"));
    }

    @Test
    public void anExpiredSessionGoesBackToSignInWithThePreferencesWiped() {
        Session.signIn("bob@example.com", "bobpass22");
        prefs.edit().putString("token", "no-longer-valid").apply();

        Activity switcher = Robolectric.buildActivity(SwitchAccountActivity.class).setup().get();
        // The redirect follows the backend reply rather than setup, so the test polls until an
        // activity start is recorded; peek leaves the intent queued for the get below.
        waitUntil(() -> shadowOf(switcher).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(switcher).getNextStartedActivity().getComponent().getClassName());
        // Every preference is expected to be gone, not just the token.
        assertTrue(prefs.getAll().isEmpty());
    }

    /** My account's Switch account row, as the user taps it; returns the screen once both accounts are listed. */
    private static Activity openSwitchAccount(ActivityController<HomeActivity> home) throws InterruptedException {
        ((BottomNavigationView) home.get().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_account);
        // Lets the navigation change finish, so the account tab's views are in place before the
        // button is clicked.
        shadowOf(home.get().getMainLooper()).idle();
        home.get().findViewById(R.id.btnSwitchAccount).performClick();
        // Robolectric records the started intent instead of launching the activity, so the
        // switcher is built below from that intent.
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(SwitchAccountActivity.class.getName(), next.getComponent().getClassName());
        // Pausing home matches the lifecycle a real start would give it; switchTo resumes it
        // later, and the home assertions read its state after that resume.
        home.pause();
        Activity switcher = Robolectric.buildActivity(SwitchAccountActivity.class, next).setup().get();
        ListView accounts = switcher.findViewById(R.id.listviewaccounts);
        // The rows come from an asynchronous reply, and both must be laid out as children before
        // callers index them with getChildAt.
        Session.waitUntil(() -> accounts.getChildCount() == 2);
        return switcher;
    }

    private static void switchTo(ActivityController<HomeActivity> home, ListView accounts, int row) {
        // The list's context is the switcher activity that inflated it, which is how the helper
        // finds the activity to wait on.
        Activity switcher = (Activity) accounts.getContext();
        Button button = accounts.getChildAt(row).findViewById(R.id.btnSwitchAccount);
        // Checking the label makes the helper fail plainly if the row's view is not the switch
        // action.
        assertEquals("Switch Account", button.getText().toString());
        button.performClick();
        // Home is resumed only after the switcher has finished following the button press.
        waitUntil(switcher::isFinishing);
        home.resume();
    }

    private int rows(String table) {
        // Opens a separate database handle for each count and closes both the cursor and the
        // database afterwards. Only the ID column is requested, because the row count is all that
        // is used.
        AccountDatabase database = new AccountDatabase(context).open();
        Cursor cursor = database.query(table, new String[]{"ID"}, null);
        int count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    /** Like Session.waitUntil, but lets the main looper's clock run so that the list lays out its rows. */

    private static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if no view under root has that id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
