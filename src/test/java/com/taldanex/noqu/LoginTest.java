/*
 * Drives the sign-in flow through real activities under Robolectric. A test fills the login form,
 * clicks Sign in and waits for the screen to start its next activity. It then builds that activity
 * from the captured intent to follow the flow on to the tutorial and home screens. Shared
 * preferences carry the session between screens, so the tests read them to check what sign-in and
 * loading stored. Sign-in answers arrive asynchronously, so the tests poll with waitUntil rather
 * than asserting right after a click.
 */
package com.taldanex.noqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Session.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.taldanex.noqu.activity.HomeActivity;
import com.taldanex.noqu.activity.LoadingActivity;
import com.taldanex.noqu.activity.LoginActivity;
import com.taldanex.noqu.activity.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.BackendStub;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The application's default preferences, the store the screens write the session into; the
     * tests read it after each flow.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Only ensures the backend is running; unlike the other suites, it does not reset the
     * backend's data before each test.
     */
    @Before
    public void backend() {
        BackendStub.ensureRunning();
    }

    /**
     * Starts LoginActivity with the MAIN/LAUNCHER intent a launcher would send, and runs setup so
     * its views exist and its start-up checks have run before the caller looks.
     */
    private static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LoginActivity.class);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Types both fields and clicks Sign in; validation and any request start from the click
     * handler, so callers wait for the outcome themselves.
     */
    private static void signInAs(Activity login, String email, String password) {
        ((TextView) login.findViewById(R.id.emailaddress)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
    }

    @Test
    public void signInLandsOnLoadingWhichLoadsTheAccountAndGoesToTheTutorial() {
        Activity login = launch();
        signInAs(login, "bob@example.com", "bobpass22");
        // The next activity starts only once the sign-in answer arrives, so the test polls instead
        // of reading it at once.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Bob's sign-in stores his accessible account, marks that he has more than one account and
        // keeps his name for later screens.
        assertEquals("100200302", prefs.getString("ACTIVEACCESSIBLEACCOUNTS", ""));
        assertTrue(prefs.getBoolean("MULTIPLEACCOUNT", false));
        assertEquals("Bob Singh", prefs.getString("CUSTOMERNAME", ""));

        // Builds the loading screen from the exact intent that login sent, so any extras it
        // carries reach it.
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, next).setup().get();
        waitUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        assertEquals(TutorialActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        // Loading marks itself done and stores the account the later screens will show.
        assertTrue(prefs.getBoolean("LOADED", false));
        assertEquals("100200302", prefs.getString("accountIdentifier", ""));
    }

    @Test
    public void tutorialPagesAndSkipOrGotItReachHomeWithNameAndAccount() {
        Session.signIn("alice@example.com", "alicepass1");
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        View gotIt = tutorial.findViewById(R.id.btn_got_it);
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        // Three tutorial pages; Got it stays hidden until the last page, index 2, is current.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, gotIt.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.VISIBLE, gotIt.getVisibility());
        gotIt.performClick();
        Intent home = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(tutorial.isFinishing());

        // A second tutorial instance checks Skip on its own, since the first one is already
        // finishing.
        TutorialActivity skipped = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        skipped.findViewById(R.id.btn_skip).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());

        // Home is built from the Got it intent and must show the name and account that
        // Session.signIn stored for Alice.
        Activity shown = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("Alice Brown", ((TextView) shown.findViewById(R.id.customername)).getText().toString());
        assertEquals("Account #100200301", ((TextView) shown.findViewById(R.id.accountidentifier)).getText().toString());
    }

    @Test
    public void emptyFieldOrWrongPasswordIsRefusedOnTheLoginScreen() {
        Activity login = launch();
        signInAs(login, "alice@example.com", "");
        // An empty password is caught on the device, so the toast is there at once with no wait.
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());

        signInAs(login, "alice@example.com", "wrongpass");
        // The progress dialog shown during the request is itself an AlertDialog subclass, so the
        // wait ends only once another dialog has replaced it as the latest.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("password is incorrect"));
        // A refused sign-in leaves the login screen open, starts nothing and does not set the
        // LOGIN flag.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(prefs.getBoolean("LOGIN", false));
    }

    @Test
    public void startingAgainWhileSignedInGoesStraightToHome() {
        Session.signIn("alice@example.com", "alicepass1");
        Activity login = launch();
        // With a stored session the redirect happens during setup, so no waiting is needed here.
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
