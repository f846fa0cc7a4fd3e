/*
 * Exercises push messages end to end. Each push goes through
 * CloudMessagingService.onMessageReceived, which may post a notification and store a row in the
 * EFLMESSAGES table. MessageActivity then lists those rows and picks up later pushes while it is
 * open. Tests read the results back from the notification manager, the database, the visible list
 * rows, and the backend state for token registration. The waitFor helper alternately advances the
 * paused main looper and sleeps in real time, so results from posted tasks and from other threads
 * are both picked up.
 */
package com.taldanex.noqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.nineoldandroids.animation.ValueAnimator;
import com.taldanex.noqu.activity.HomeActivity;
import com.taldanex.noqu.activity.MessageActivity;
import com.taldanex.noqu.services.CloudMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.core.AccountDatabase;
import testsupport.BackendStub;
import testsupport.Session;

/** Push messages (CloudMessagingService) and the message list (MessageActivity). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * The application context, through which the database helper and the notification manager are
     * reached.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudMessagingService service;
    /**
     * Every MessageActivity opened through open(), kept so that closeScreens can destroy each one.
     */
    private final List<ActivityController<MessageActivity>> screens = new ArrayList<>();

    @Before
    public void signIn() {
        // List animations that an earlier test left running (its looper was reset under them) would keep
        // the animation library from driving this test's swipe.
        ValueAnimator.clearAllAnimations();
        // Every test runs as Alice; her account, 100200301, is the one the pushes below address
        // when they should be shown.
        Session.signIn("alice@example.com", "alicepass1");
        // Creates the service through Robolectric so it has a context; push() and the token test
        // call its callbacks directly.
        service = Robolectric.setupService(CloudMessagingService.class);
    }

    /** Screens left open would go on hearing the (process-wide) local broadcasts of later tests. */
    @After
    public void closeScreens() {
        for (ActivityController<MessageActivity> screen : screens) {
            // Runs the lifecycle in the order the framework uses when a screen goes away.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void pushForTheActiveAccountIsStoredNotifiedAndListed() throws Exception {
        push("Bill ready", "Your bill is ready.", "Bill", "100200301");

        // The service posts under the fixed id 2569563, so the tests look the notification up by
        // that id.
        Notification notification = shadowOf(notifications()).getNotification(2569563);
        assertNotNull(notification);
        // getSavedIntent returns the intent inside the notification's PendingIntent, which is what
        // a tap would start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), opens.getComponent().getClassName());

        // Opening with that intent makes the screen act as opened from the notification, which the
        // back-key check at the end relies on.
        MessageActivity list = open(opens);
        ListView listView = list.findViewById(R.id.listviewmessages);
        waitFor(() -> texts(listView, R.id.title).contains("Bill ready"));
        // The single row's date must read as a two-digit day, a month word, a four-digit year,
        // hh:mm and one trailing token.
        assertTrue(((TextView) listView.getChildAt(0).findViewById(R.id.date)).getText().toString()
                .matches("\\d\\d \\w+ \\d{4} \\d\\d:\\d\\d \\S+"));

        // A push while the list is open reaches it through the local broadcast; newest first.
        push("Meter reading due", "Please read your meter.", "Reading", "100200301");
        // Advances the paused main looper by 1100 ms of simulated time so that delayed tasks
        // posted after the push get their turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor(() -> texts(listView, R.id.title).size() == 2);
        assertEquals("Meter reading due", texts(listView, R.id.title).get(0));

        // Opened from the notification, back goes to Home.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HomeActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushForAnAccountTheUserCannotSeeIsDroppedButAnAlertIsKept() throws Exception {
        // Account 100200302 is not Alice's, so a Bill for it leaves no notification and no stored
        // row.
        push("Not yours", "For another customer.", "Bill", "100200302");
        assertNull(shadowOf(notifications()).getNotification(2569563));
        assertEquals(0, storedStatuses().size());

        // An Alert for that same account is still notified and stored, so for a foreign account
        // the type decides the outcome.
        push("Outage", "Supply interrupted tonight.", "Alert", "100200302");
        assertNotNull(shadowOf(notifications()).getNotification(2569563));
        assertEquals(1, storedStatuses().size());
    }

    @Test
    public void openingTheListMarksMessagesReadAndRowsShowTheirOwnColour() throws Exception {
        // Five messages are pushed and then marked read by a first opening of the list, giving
        // status "2" for each before the unread one arrives.
        for (int i = 1; i <= 5; i++) {
            push("Old " + i, "Read before.", "Bill", "100200301");
        }
        // This first screen is opened only so that its load marks the five stored messages read.
        open(null);
        waitFor(() -> storedStatuses().equals(List.of("2", "2", "2", "2", "2")));
        push("New", "Not read yet.", "Bill", "100200301");

        // Newest first, so New is row 0 and row 1 is a read message, which shows blue_400.
        MessageActivity list = open(null);
        ListView listView = list.findViewById(R.id.listviewmessages);
        waitFor(() -> texts(listView, R.id.title).contains("New"));
        assertEquals(ContextCompat.getColor(context, R.color.blue_400), cardColour(listView, 1));

        // Scrolling down and back up hands the rows of read messages on to the unread one.
        for (int step : new int[]{1, 1, 1, 1, 1, -1, -1, -1, -1, -1}) {
            // Five steps of 160 px down and five back up, 800 px each way, with a second of looper
            // time after each so scrolling and layout settle and row views get reused.
            listView.scrollListBy(step * 160);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Back at the top, New must show eflorange and not the colour left in whichever reused row
        // view it now sits in.
        assertEquals("New", texts(listView, R.id.title).get(0));
        assertEquals(ContextCompat.getColor(context, R.color.eflorange), cardColour(listView, 0));
    }

    @Test
    public void aStoredMessageThatCannotBeReadEndsTheLoadWithTheMessagesBeforeIt() throws Exception {
        push("Readable", "Fine.", "Bill", "100200301");
        // Writes a row straight into EFLMESSAGES with no ID, so the list meets a stored message it
        // cannot read.
        AccountDatabase database = new AccountDatabase(context).open();
        ContentValues row = new ContentValues();
        row.put("TITLE", "No id");
        row.put("MESSAGE", "Stored without an ID.");
        row.put("TIMESTAMP", "0");
        row.put("STATUS", "1");
        database.insert("EFLMESSAGES", row);
        database.close();

        MessageActivity list = open(null);
        ListView listView = list.findViewById(R.id.listviewmessages);
        // Only the message stored before the bad row is listed.
        waitFor(() -> texts(listView, R.id.title).equals(List.of("Readable")));
        // A real 300 ms pause, after which the main looper must have nothing queued, so the failed
        // row did not schedule the load again.
        Thread.sleep(300);
        assertTrue("the load is not started again", shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void swipingAMessageDeletesIt() throws Exception {
        push("Keep", "Stays.", "Bill", "100200301");
        push("Delete me", "Goes.", "Bill", "100200301");
        MessageActivity list = open(null);
        ListView listView = list.findViewById(R.id.listviewmessages);
        waitFor(() -> texts(listView, R.id.title).size() == 2);

        // A left swipe across the top row.
        View row = listView.getChildAt(0);
        // The touch starts at 90% of the width on the row's vertical middle and moves left 8% of
        // the width every 10 ms for ten moves. It lifts at 110 ms at 10% of the width, a fast
        // swipe of 80% of the width.
        float y = row.getTop() + row.getHeight() / 2f;
        float width = listView.getWidth();
        long down = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        for (int i = 1; i <= 10; i++) {
            listView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, width * (0.9f - i * 0.08f), y, 0));
        }
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, width * 0.1f, y, 0));

        // The swiped row is gone from the list and from the table, and the screen stays open.
        waitFor(() -> texts(listView, R.id.title).equals(List.of("Keep")));
        assertEquals(1, storedStatuses().size());
        assertFalse(list.isFinishing());
        // The snackbar lives in the window's view tree, so texts searches from the decor view
        // rather than from the list.
        assertTrue(texts(list.getWindow().getDecorView(), R.id.snackbar_text).contains("Message deleted successfully"));
    }

    @Test
    public void aNewTokenReachesTheBackend() throws Exception {
        service.onNewToken("device-token-42");
        // The expected registration pairs this stored device id with the new token, in the
        // deviceid=registrationId form that registrations() builds.
        String deviceId = PreferenceManager.getDefaultSharedPreferences(context).getString("DEVICEID", "");
        waitFor(() -> registrations().contains(deviceId + "=device-token-42"));
    }

    private MessageActivity open(Intent intent) {
        // A null intent gives the screen no extras; the controller is recorded before returning so
        // closeScreens destroys it after the test.
        ActivityController<MessageActivity> screen = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private void push(String title, String message, String type, String account) {
        // A data-only message carrying the four keys these tests vary.
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("message", message);
        data.put("type", type);
        data.put("accountnumber", account);
        // The service is called directly with no messaging backend involved; draining the main
        // looper then runs the work it posted before the caller checks anything.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the STATUS of each EFLMESSAGES row, so its size is the number of stored messages.
     * Each call opens and closes its own database helper.
     */
    private List<String> storedStatuses() {
        AccountDatabase database = new AccountDatabase(context).open();
        Cursor cursor = database.query("EFLMESSAGES", new String[]{"STATUS"}, "ID");
        List<String> statuses = new ArrayList<>();
        while (cursor.moveToNext()) {
            statuses.add(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return statuses;
    }

    private static List<String> registrations() {
        List<String> found = new ArrayList<>();
        // Flattens the registrations of every customer in the backend's state; the null check
        // skips customers that have none.
        JSONArray customers = BackendStub.state().optJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) {
            JSONArray registrations = customers.optJSONObject(i).optJSONArray("registrations");
            for (int j = 0; registrations != null && j < registrations.length(); j++) {
                JSONObject r = registrations.optJSONObject(j);
                found.add(r.optString("deviceid") + "=" + r.optString("registrationId"));
            }
        }
        return found;
    }

    private static int cardColour(ListView listView, int row) {
        // row is an index among the child views now on screen, not an adapter position; the colour
        // read is the card background's default state.
        CardView card = listView.getChildAt(row).findViewById(R.id.messagestatuscolor);
        return card.getCardBackgroundColor().getDefaultColor();
    }

    /** The texts of the visible views with this id, top to bottom. */
    private static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<>();
        // Depth-first with the parent before its children, so for a vertical list the order is top
        // to bottom. Views that are not shown add nothing.
        if (root.getId() == id && root instanceof TextView && root.isShown()) {
            found.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 s of wall-clock time. Each round advances the main looper by 20 ms of
        // simulated time and sleeps 20 ms of real time for other threads.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
