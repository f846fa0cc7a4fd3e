/*
 * Drives the home and loading screens of a signed-in customer under Robolectric against
 * BackendStub. The tests check view text and visibility, default preferences, the local account
 * database and which activities get started. Each test signs in through Session, builds
 * HomeActivity or LoadingActivity, and waits for background work with waitUntil before asserting.
 * The refresh, nextStarted and count helpers wrap the steps the tests share. Tests that change the
 * stub with set or mode put the old value back in a finally block, so a failed assertion does not
 * leave altered data behind. One test replaces the JVM-wide default ProxySelector to hold a
 * request open, and restores it afterwards.
 */
package com.taldanex.noqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Session.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.taldanex.noqu.activity.BillViewActivity;
import com.taldanex.noqu.activity.HomeActivity;
import com.taldanex.noqu.activity.LoadingActivity;
import com.taldanex.noqu.activity.LoginActivity;
import com.taldanex.noqu.activity.TutorialActivity;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.core.AccountDatabase;
import testsupport.BackendStub;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the application's default preferences file; the tests plant lastupdate and token in
     * it and check what the screens left behind.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks refresh and blocks until the refresh progress view is GONE, so callers can assert on
     * the data from the finished refresh.
     */
    private static void refresh(Activity home) {
        home.findViewById(R.id.eflRefresh).performClick();
        waitUntil(() -> home.findViewById(R.id.eflrefreshprogress).getVisibility() == View.GONE);
    }

    /**
     * Polls with peek so the Intent is not used up while waiting, then takes it and returns the
     * class name of the started activity.
     */
    private static String nextStarted(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachTabShowsItsFragmentAndAFlagHidesItsButton() {
        Session.signIn("alice@example.com", "alicepass1");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomNavigationView navigation = home.findViewById(R.id.navigation);
        // $180.75 is the account's usual totalOwing, and the tests that change it restore exactly
        // this value.
        assertEquals("$180.75", text(home, R.id.totalowing));

        navigation.setSelectedItemId(R.id.navigation_account);
        // The tab switch is posted to the main looper; idling it runs the change, so the tab's
        // views exist before the lookups below.
        shadowOf(home.getMainLooper()).idle();
        assertEquals("BILL EMAILED TO", text(home, R.id.billemailnamelabel));
        assertEquals(View.GONE, home.findViewById(R.id.btnSwitchAccount).getVisibility());

        navigation.setSelectedItemId(R.id.navigation_enquiries);
        shadowOf(home.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnViewRecentRequests).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btnRequestReports).getVisibility());
    }

    @Test
    public void refreshShowsTheBackendsNewData() {
        Session.signIn("alice@example.com", "alicepass1");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The stub is changed after the screen has loaded, so only a refresh can bring in $12.34.
        // The finally block restores $180.75 even if the refresh wait fails.
        BackendStub.set("100200301", "totalOwing", "$12.34");
        try {
            refresh(home);
        } finally {
            BackendStub.set("100200301", "totalOwing", "$180.75");
        }
        assertEquals("$12.34", text(home, R.id.totalowing));
    }

    @Test
    public void staleDataShowsTheBannerAndPastTheLimitRefreshesByItself() {
        Session.signIn("alice@example.com", "alicepass1");
        // With the stamp 20 minutes old, the banner shows at once with "Last Updated: 20 minutes
        // ago".
        updatedMinutesAgo(20);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.efllastupdate).getVisibility());
        assertEquals("Last Updated: 20 minutes ago", text(home, R.id.efllastupdatelabel));

        // A 120-minute stamp reads as "2 hours ago" and is past the limit, so resuming starts a
        // refresh without a click, and that refresh picks up $56.78.
        updatedMinutesAgo(120);
        BackendStub.set("100200301", "totalOwing", "$56.78");
        try {
            controller.pause().resume();
            assertEquals("Last Updated: 2 hours ago", text(home, R.id.efllastupdatelabel));
            // Back again while that refresh still runs: its spinner is the only one, and it goes.
            controller.pause().resume();
            waitUntil(() -> home.findViewById(R.id.eflrefreshprogress).getVisibility() == View.GONE);
        } finally {
            BackendStub.set("100200301", "totalOwing", "$180.75");
        }
        // No dialog shown during the two refreshes may still be showing once they end.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertEquals("$56.78", text(home, R.id.totalowing));
        // After the automatic refresh the stale-data banner is hidden again.
        assertEquals(View.GONE, home.findViewById(R.id.efllastupdate).getVisibility());
    }

    private void updatedMinutesAgo(int minutes) {
        // minutes * 60_000L is computed as a long so large values cannot overflow an int; for 20
        // that is 1,200,000 ms before now. The stamp is written in the default DateFormat
        // date-time format.
        prefs.edit().putString("lastupdate", DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis() - minutes * 60_000L))).apply();
    }

    @Test
    public void logoutAfterConfirmingReturnsToLoginAndEndsTheSession() throws JSONException {
        Session.signIn("alice@example.com", "alicepass1");
        // The token is saved before logout so the stub's sessions can be checked for it
        // afterwards.
        String token = prefs.getString("token", "");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_account);
        shadowOf(home.getMainLooper()).idle();
        home.findViewById(R.id.btnLogout).performClick();
        // Logout asks for confirmation first; clicking the positive button of the latest alert
        // gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(home));
        assertTrue(home.isFinishing());
        // Logout must empty all default preferences, not only the token.
        assertTrue(prefs.getAll().isEmpty());
        JSONArray sessions = BackendStub.state().getJSONArray("sessions");
        // No session left in the stub may still carry the old token.
        for (int i = 0; i < sessions.length(); i++) {
            assertFalse(token.equals(sessions.getJSONObject(i).getString("token")));
        }
    }

    @Test
    public void dashboardDownloadSavesTheLatestStatementAndOpensTheViewer() throws Exception {
        Session.signIn("alice@example.com", "alicepass1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        JSONArray accounts = BackendStub.state().getJSONArray("accounts");
        JSONObject latest = null;
        // Takes the statement at index 0 of account 100200301 as the latest. If no account
        // matches, latest stays null and the getString below throws.
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("accountIdentifier").equals("100200301")) {
                latest = accounts.getJSONObject(i).getJSONArray("statements").getJSONObject(0);
            }
        }
        String id = latest.getString("statementIdentifier");

        home.findViewById(R.id.downloadlaststatement).performClick();
        // Confirming the dialog starts the download, and the viewer opening marks its end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(BillViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets a path in the external cache dir named after the statement: an id X
        // gives X.pdf both as the file and as pdfFileName.
        File file = new File(viewer.getStringExtra("pdfURL"));
        assertEquals(new File(home.getExternalCacheDir(), id + ".pdf"), file);
        assertEquals(id + ".pdf", viewer.getStringExtra("pdfFileName"));
        // ISO_8859_1 maps each byte to exactly one char, so the binary PDF can be searched as text
        // without decoding errors.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("Statement " + id));
        // The shadow DownloadManager must record exactly one completed download.
        assertEquals(1, shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE)).getCompletedDownloadsCount());
    }

    @Test
    public void expiredTokenOnRefreshReturnsToLogin() {
        Session.signIn("alice@example.com", "alicepass1");
        // A token the stub does not know makes the refresh fail as expired. The screen must then
        // go to login and leave LOGIN false; the default of false means a removed key also passes.
        prefs.edit().putString("token", "no-longer-known").apply();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.eflRefresh).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(home));
        assertFalse(prefs.getBoolean("LOGIN", false));
    }

    @Test
    public void loadingWithTheBackendDownShowsRetryAndRetryGoesOnToTheTutorial() {
        Session.signIn("alice@example.com", "alicepass1");
        Activity loading;
        // The backend is down only while the screen is built. The finally block restores normal
        // mode before Retry is clicked, so the retry succeeds and moves on to TutorialActivity.
        BackendStub.mode("down");
        try {
            loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            waitUntil(() -> loading.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
        } finally {
            BackendStub.mode("normal");
        }
        assertEquals(View.VISIBLE, loading.findViewById(R.id.errorMessage).getVisibility());
        loading.findViewById(R.id.btnRetry).performClick();
        assertEquals(TutorialActivity.class.getName(), nextStarted(loading));
    }

    @Test
    public void anUnknownStatusOffersRetryAndRetryKeepsOneProgressLoopUntilTheScreenCloses() {
        Session.signIn("alice@example.com", "alicepass1");
        ActivityController<LoadingActivity> controller;
        // With an unknown status, both the first attempt and the retry must end with Retry
        // showing.
        BackendStub.mode("unknown");
        try {
            controller = Robolectric.buildActivity(LoadingActivity.class).setup();
            Activity loading = controller.get();
            waitUntil(() -> loading.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
            loading.findViewById(R.id.btnRetry).performClick();
            waitUntil(() -> loading.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
        } finally {
            BackendStub.mode("normal");
        }
        ProgressBar progress = controller.get().findViewById(R.id.progress);
        // After the progress is set back to 0, one second of main-looper time must advance it to
        // exactly 10, so the retry did not leave a second loop driving the same bar.
        progress.setProgress(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10, progress.getProgress());
        // Once the screen is destroyed, a further second must leave the bar at 0, which shows the
        // loop stops with the screen.
        controller.pause().stop().destroy();
        progress.setProgress(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, progress.getProgress());
    }

    @Test
    public void loadingForASignedOutUserOnlyReturnsToLogin() throws InterruptedException {
        // Starts the backend without signing in, so no token is stored.
        BackendStub.ensureRunning();
        // A slow network: the screen's account request waits until the screen has finished.
        CountDownLatch finished = new CountDownLatch(1);
        ProxySelector system = ProxySelector.getDefault();
        // Each proxy lookup blocks until the latch opens or 30 seconds pass, then connects
        // directly. Because this replaces the default for every connection in the JVM, the saved
        // selector is restored in finally.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                try {
                    finished.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            // For a signed-out user, setup alone must finish the screen and start LoginActivity
            // before any reply arrives.
            assertTrue(loading.isFinishing());
            assertEquals(LoginActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
            // Opening the latch releases the held request. The loop then polls every 20 ms, for up
            // to 30 seconds, until the main looper has queued work, which is the reply being
            // posted.
            finished.countDown();
            long deadline = System.currentTimeMillis() + 30_000;
            while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertFalse("the reply reached the main thread", shadowOf(Looper.getMainLooper()).isIdle());
            // Running that late reply on a finished screen must start nothing and show no alert.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(loading).getNextStartedActivity());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void aFailureWhileStoringTheAccountStillOffersRetry() {
        Session.signIn("alice@example.com", "alicepass1");
        // Dropping EFLRECENTSTATEMENTS from noquefl.db makes saving the fetched account fail, and
        // the screen must still show Retry and the error message.
        context.openOrCreateDatabase("noquefl.db", Context.MODE_PRIVATE, null).execSQL("DROP TABLE EFLRECENTSTATEMENTS");
        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitUntil(() -> loading.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, loading.findViewById(R.id.errorMessage).getVisibility());
    }

    @Test
    public void twoPropertiesEachKeepTheirServicesAfterARefresh() {
        Session.signIn("bob@example.com", "bobpass22");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        refresh(home);
        // P-6001 keeps 2 service rows and P-6002 keeps 1, and S-6001-E keeps 2 graph-band rows, so
        // storing one property does not overwrite the other's rows.
        Map<String, Integer> services = count("EFLSERVICES", "PROPERTYIDENTIFIER");
        assertEquals(Integer.valueOf(2), services.get("P-6001"));
        assertEquals(Integer.valueOf(1), services.get("P-6002"));
        assertEquals(Integer.valueOf(2), count("EFLCONSUMPTIONGRAPHBAND", "SERVICEIDENTIFIER").get("S-6001-E"));
    }

    /**
     * Queries one column from every row of the table (null selection) and counts each value with
     * merge: the values P-6001, P-6001, P-6002 give {P-6001=2, P-6002=1}. The cursor is closed by
     * try-with-resources; the database is closed only after the query returns normally.
     */
    private Map<String, Integer> count(String table, String column) {
        Map<String, Integer> counts = new HashMap<>();
        AccountDatabase database = new AccountDatabase(context).open();
        try (Cursor rows = database.query(table, new String[]{column}, null)) {
            while (rows.moveToNext()) {
                counts.merge(rows.getString(0), 1, Integer::sum);
            }
        }
        database.close();
        return counts;
    }
}
