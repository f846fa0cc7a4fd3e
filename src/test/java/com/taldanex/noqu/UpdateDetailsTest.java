package com.taldanex.noqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taldanex.noqu.activity.AuthorisedPeopleActivity;
import com.taldanex.noqu.activity.ChangeAccountAliasActivity;
import com.taldanex.noqu.activity.ChangeContactDetailsActivity;
import com.taldanex.noqu.activity.ChangeEmailActivity;
import com.taldanex.noqu.activity.ChangePasswordActivity;
import com.taldanex.noqu.activity.ChangeStatementDeliveryActivity;
import com.taldanex.noqu.activity.LoginActivity;
import com.taldanex.noqu.activity.UpdateDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.BackendStub;
import testsupport.Session;

/** Update your details: the menu and each screen it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDetailsTest {

    @Before
    public void setUp() {
        BackendStub.reset();
    }

    @Test
    public void menuOpensEachScreenItsFlagAllowsAndSwipeCloses() {
        // The flag is written before setup so that the menu reads it when it is created, and it is
        // expected to hide the alias button.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("changeaccountalias", false).apply();
        Activity menu = Robolectric.buildActivity(UpdateDetailsActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.btnChangeAccountAlias).getVisibility());
        int[] buttons = {R.id.btnChangeStatementDelivery, R.id.btnChangeContactDetails, R.id.btnChangeEmailAddress, R.id.btnAuthorisedPeople};
        Class<?>[] screens = {ChangeStatementDeliveryActivity.class, ChangeContactDetailsActivity.class, ChangeEmailActivity.class, AuthorisedPeopleActivity.class};
        // The two arrays are parallel, so button i must open screen i. Started intents are only
        // recorded, so the menu stays in front for the next click.
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        // The fling is sent to the menu's scroll view, and a rightward fling there is expected to
        // finish the menu.
        swipeRight(menu.findViewById(R.id.nested_scroll_view));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void changeEmailRefusesEmptyAndWrongPasswordThenNewAddressSignsIn() throws Exception {
        Session.signIn("bob@example.com", "bobpass22");
        Activity screen = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        // With both fields empty, the refusal is a toast rather than an alert, so alertAfterClick
        // is not used here.
        screen.findViewById(R.id.btnContnue).performClick();
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.newemailaddress, "robert@example.com");
        type(screen, R.id.password, "wrongpass");
        assertEquals("The Password you entered is incorrect - please try again.", alertAfterClick(screen, R.id.btnContnue));
        type(screen, R.id.password, "bobpass22");
        assertEquals("Vinaka - we've sent you an email. Please check your email and follow the instructions.",
                alertAfterClick(screen, R.id.btnContnue));
        assertEquals("robert@example.com", customer("C1002").getString("email"));
        signInAgain("robert@example.com", "bobpass22");
    }

    @Test
    public void changePasswordRefusesMismatchAndWrongCurrentThenNewPasswordSignsIn() throws Exception {
        Session.signIn("bob@example.com", "bobpass22");
        Activity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(screen, R.id.currentpassword, "bobpass22");
        type(screen, R.id.newpassword, "newsecret9");
        // The confirmation differs from the new password by its last digit, so the mismatch is
        // caught while the current password is still correct.
        type(screen, R.id.newpasswordconfim, "newsecret8");
        assertEquals("New Password and Confirm New Password does not match. Please try again.", alertAfterClick(screen, R.id.btnSaveChanges));
        type(screen, R.id.newpasswordconfim, "newsecret9");
        // Now the two new passwords match, so a wrong current password is the only fault left.
        type(screen, R.id.currentpassword, "wrongpass");
        assertEquals("Current Password is incorrect - please try again.", alertAfterClick(screen, R.id.btnSaveChanges));
        type(screen, R.id.currentpassword, "bobpass22");
        assertEquals("Thank you - your Password have been changed.", alertAfterClick(screen, R.id.btnSaveChanges));
        assertEquals("newsecret9", customer("C1002").getString("password"));
        signInAgain("bob@example.com", "newsecret9");
        // The old password must no longer work; a failed Session.signIn surfaces as an
        // AssertionError.
        assertThrows(AssertionError.class, () -> signInAgain("bob@example.com", "bobpass22"));
    }

    @Test
    public void contactDetailsLoadSaveAndReadBack() throws Exception {
        Session.signIn("alice@example.com", "alicepass1");
        Activity screen = Robolectric.buildActivity(ChangeContactDetailsActivity.class).setup().get();
        // The fields fill from an asynchronous load, so the test waits for the preferred name
        // before reading the others.
        Session.waitUntil(() -> text(screen, R.id.preferredname).equals("Alice"));
        assertEquals("3301234", text(screen, R.id.homephone));
        assertEquals("Alice Brown", text(screen, R.id.customername));
        type(screen, R.id.preferredname, "Ally");
        type(screen, R.id.mobilephone, "7099999");
        assertEquals("Thank you - your changes have been saved.", alertAfterClick(screen, R.id.btnSaveChanges));

        Activity again = Robolectric.buildActivity(ChangeContactDetailsActivity.class).setup().get();
        Session.waitUntil(() -> text(again, R.id.preferredname).equals("Ally"));
        assertEquals("7099999", text(again, R.id.mobilephone));
        // A single space must count as an empty preferred name, and the screen stays open after
        // the refusal.
        type(again, R.id.preferredname, " ");
        assertEquals("Please note Preferred Name is mandatory.", alertAfterClick(again, R.id.btnSaveChanges));
        assertFalse(again.isFinishing());
    }

    @Test
    public void statementDeliveryListsChannelsAndSavesTheChoice() throws Exception {
        Session.signIn("alice@example.com", "alicepass1");
        Activity screen = Robolectric.buildActivity(ChangeStatementDeliveryActivity.class).setup().get();
        // The three radio buttons appear only after the channel list arrives, so the test waits
        // for the group to hold all three.
        Session.waitUntil(() -> ((RadioGroup) screen.findViewById(R.id.deliverymethods)).getChildCount() == 3);
        assertEquals("Email - alice@example.com", checkedChannel(screen));
        assertEquals("Email - alice@example.com", text(screen, R.id.currentbilling));
        channel(screen, "Post - 12 Harbour Road, Suva").performClick();
        assertEquals("Thank you - your changes have been saved.", alertAfterClick(screen, R.id.btnSaveChanges));
        // The current billing label updates on the same screen after the save, without reopening
        // it.
        assertEquals("Post - 12 Harbour Road, Suva", text(screen, R.id.currentbilling));

        Activity again = Robolectric.buildActivity(ChangeStatementDeliveryActivity.class).setup().get();
        Session.waitUntil(() -> ((RadioGroup) again.findViewById(R.id.deliverymethods)).getChildCount() == 3);
        assertEquals("Post - 12 Harbour Road, Suva", checkedChannel(again));
    }

    @Test
    public void statementDeliveryReplyBrokenOffShowsTheErrorInsteadOfLoadingForever() {
        Session.signIn("alice@example.com", "alicepass1");
        BackendStub.mode("cut");
        try {
            Robolectric.buildActivity(ChangeStatementDeliveryActivity.class).setup();
            // The latest alert stops being a ProgressDialog once the error alert has replaced it.
            Session.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            assertEquals("Something went wrong. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Every progress dialog that was shown must also be dismissed, not just covered by the
            // error alert.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
            }
        } finally {
            BackendStub.mode("normal");
        }
    }

    @Test
    public void authorisedPeopleListedFromTheData() throws Exception {
        Session.signIn("alice@example.com", "alicepass1");
        Activity screen = Robolectric.buildActivity(AuthorisedPeopleActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listviewauthorisedpeople);
        Session.waitUntil(() -> list.getAdapter().getCount() == 2);
        // getView builds row 1 straight from the adapter, so the check does not depend on the list
        // having laid out its children.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sam Brown", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("sam.brown@example.com", ((TextView) row.findViewById(R.id.email)).getText().toString());
        assertEquals("Authorised Person", ((TextView) row.findViewById(R.id.role)).getText().toString());
        // The progress indicator must be hidden once the list has been filled.
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void authorisedPeopleMalformedRowShowsRetryNotEmptyViewThenRetryLists() {
        Session.signIn("alice@example.com", "alicepass1");
        // Blanking Sam's authority makes one row malformed. The screen must then treat the load as
        // failed and offer Retry, rather than show the empty view.
        BackendStub.set("sam.brown@example.com", "authority", "");
        Activity screen = Robolectric.buildActivity(AuthorisedPeopleActivity.class).setup().get();
        Session.waitUntil(() -> screen.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorMessage).getVisibility());
        assertEquals(View.GONE, screen.findViewById(android.R.id.empty).getVisibility());

        // The data is restored and the user signs in afresh, since reset ends all sessions, before
        // Retry is tapped on the same screen.
        BackendStub.reset();
        signInAgain("alice@example.com", "alicepass1");
        screen.findViewById(R.id.btnRetry).performClick();
        // The retried load must fill the same list with both people.
        ListView list = screen.findViewById(R.id.listviewauthorisedpeople);
        Session.waitUntil(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void accountAliasRefusedWhenEmptyThenRecordedAsServiceRequest() throws Exception {
        Session.signIn("alice@example.com", "alicepass1");
        Activity screen = Robolectric.buildActivity(ChangeAccountAliasActivity.class).setup().get();
        // With the alias field still empty, the save is refused with an alert.
        assertEquals("Please enter an Account Alias.", alertAfterClick(screen, R.id.btnSaveChanges));
        type(screen, R.id.alias, "Beach house");
        assertEquals("Your request has been sent to our team for review and action.", alertAfterClick(screen, R.id.btnSaveChanges));
        // The alias must be stored on account 100200301. The request log is matched as a substring
        // of the whole requests array's JSON text.
        assertEquals("Beach house", account("100200301").getString("alias"));
        assertTrue(BackendStub.state().getJSONArray("requests").toString().contains("PORTAL|ACCOUNTALIAS"));
    }

    @Test
    public void expiredSessionWipesPreferencesAndOpensLogin() {
        Session.signIn("alice@example.com", "alicepass1");
        // A stale token makes the screen's first call come back as an expired session.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "stale").apply();
        Activity screen = Robolectric.buildActivity(AuthorisedPeopleActivity.class).setup().get();
        Session.waitUntil(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // EMAILADDRESS is checked as a sign that the preferences were wiped; the screen's context
        // reaches the same default preferences file.
        assertNull(PreferenceManager.getDefaultSharedPreferences(screen).getString("EMAILADDRESS", null));
    }

    // ------------------------------------------------------------------ helpers

    /** Signs out on this device (LoginActivity skips its form while signed in), then signs in again. */
    private static void signInAgain(String email, String password) {
        // commit writes the clear synchronously, so it is in place before Session.signIn starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Session.signIn(email, password);
    }

    /** Clicks the view and returns the message of the alert that the click (and its reply) shows. */
    private static String alertAfterClick(Activity screen, int id) {
        // The alert that is showing before the click is remembered, so the wait can tell a new
        // alert from an old one. ProgressDialog is itself an AlertDialog, hence the second
        // condition in the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(id).performClick();
        Session.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // Pressing the positive button and then idling the main looper dismisses the alert and
        // runs any work it posts before the caller's next step.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /**
     * Sets the text directly, with no focus or key events; text-change listeners still fire, as
     * they do for any setText.
     */
    private static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the radio button whose whole label equals the description, and fails the test if no
     * button matches.
     */
    private static RadioButton channel(Activity screen, String description) {
        RadioGroup group = screen.findViewById(R.id.deliverymethods);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(description)) {
                return button;
            }
        }
        throw new AssertionError("no channel " + description);
    }

    private static String checkedChannel(Activity screen) {
        RadioGroup group = screen.findViewById(R.id.deliverymethods);
        // getCheckedRadioButtonId returns -1 when nothing is checked; findViewById then returns
        // null, so the assertion fails.
        RadioButton checked = group.findViewById(group.getCheckedRadioButtonId());
        assertNotNull(checked);
        return checked.getText().toString();
    }

    /** A fast fling from left to right, as a finger would make it. */
    private static void swipeRight(View view) {
        // All events share the down time t. The finger goes down at x 50, moves 60 pixels every 10
        // ms to reach x 290 at 40 ms, and lifts at x 300 at 50 ms. That is about 5 pixels per
        // millisecond, with y fixed at 100 so the movement is purely horizontal.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50 + i * 60, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 100, 0));
    }

    private static JSONObject customer(String userId) throws Exception {
        return find(BackendStub.state().getJSONArray("customers"), "userId", userId);
    }

    private static JSONObject account(String accountIdentifier) throws Exception {
        return find(BackendStub.state().getJSONArray("accounts"), "accountIdentifier", accountIdentifier);
    }

    /**
     * A linear scan that returns the first row whose string value for the key equals the value.
     * getString throws JSONException if a row lacks the key, and finding no match fails the test.
     */
    private static JSONObject find(JSONArray rows, String key, String value) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + key + " " + value);
    }
}
