/*
 * Shows the messages kept in the on-device EFLMESSAGES table as an animated, swipe-to-delete list,
 * after first checking the saved login flags. onCreate either sends a signed-out user to
 * LoginActivity or wraps MessagesAdapter in a SwipeDismissAdapter and then a
 * SwingBottomInAnimationAdapter. onResume loads the rows on an AsyncTask and turns each STATUS of
 * "1" into "2". Between onResume and onPause, a local MessageReceived broadcast reloads the rows
 * without changing their status. Swiping a message deletes its row through onDismiss, and the
 * shared messages list is cleared and refilled on every load.
 */
package com.taldanex.noqu.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldanex.noqu.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;

import java.io.IOException;
import java.util.ArrayList;

import app.accounts.MessagesAdapter;
import model.Message;
import app.core.AccountDatabase;
import app.core.ActivityThemeHelper;
import app.core.ListTouchCallback;

/** This is the messages activity. It displays the messages stored in a database on the device.
 */
public class MessageActivity extends AppCompatActivity implements OnDismissCallback {
    /**
     * Renders the messages list. It is wrapped twice in onCreate, so the ListView talks to the
     * outer animation adapter, while this inner one is cleared, notified and trimmed directly.
     */
    private MessagesAdapter adapter;
    /**
     * Calls onDismiss on this activity with the swiped positions. Its touch listener also sees
     * every touch on the list first, through setupViews.
     */
    SwipeDismissAdapter swipeDismissAdapter;
    /**
     * Backing rows for the adapter, rebuilt from the cursor on each load. The positions passed to
     * onDismiss index into this list.
     */
    ArrayList<Message> messages = new ArrayList<>();
    /**
     * Opened in each task's doInBackground and closed in onPostExecute only after the cursor has
     * been read through. onDismiss opens and closes it around each delete.
     */
    AccountDatabase database;
    ListView messageList;
    /**
     * Set in onCreate when the NEWMESSAGE extra is true. Leaving the screen then starts
     * HomeActivity as a fresh task instead of only finishing.
     */
    boolean fromNewMessage = false;
    RelativeLayout rootLayout;
    private ProgressBar progressBar;
    /**
     * Shown in place of the list when a load finds no rows.
     */
    ScrollView emptyView;

    /**
     * Must run after setContentView, because it looks up the toolbar and the list. The touch
     * listener reads swipeDismissAdapter when a touch arrives, and onCreate assigns that field
     * before calling this method.
     */
    private void setupViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getResources().getString(R.string.messages));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);

        // Swiping over the list closes this screen.
        ListView list = (ListView) this.findViewById(R.id.listviewmessages);
        list.setOnTouchListener(new ListTouchCallback(this) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A swipe over a message deletes it; only a swipe it leaves closes this screen.
                return swipeDismissAdapter.getDismissTouchListener().onTouch(v, event) || super.onTouch(v, event);
            }

            // A right swipe hides the keyboard, ends the screen and plays the same slide-out
            // animation as back and up.
            @Override
            public void onSwipeRight() {
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        });
    }

    /**
     * Reads every stored message, highest ID first, and shows them without touching their status.
     * It is started by the MessageReceived broadcast.
     */
    private class LoadMessagesTask extends AsyncTask<String, String, Cursor> {
        @Override
        protected Cursor doInBackground(String... params) {
            String[] columns = new String[]{"ID", "TITLE", "MESSAGE", "TIMESTAMP", "STATUS"};
            // The database is opened on the worker thread and left open across the hop to the main
            // thread, where onPostExecute closes it.
            database.open();
            return database.query("EFLMESSAGES", columns, "ID DESC");
        }

        /**
         * onPostExecute already runs on the main thread, so runOnUiThread runs the block at once.
         * The rows are copied into Message objects, then the cursor and the database are closed on
         * every branch.
         */
        protected void onPostExecute(final Cursor result) {
            runOnUiThread(new Runnable() {
                public void run() {
                    messages.clear();

                    // A null cursor means there is nothing to show: only the database is closed,
                    // and the code falls through to the empty view.
                    if (result == null) {
                        database.close();
                    } else {
                        try {
                            // Columns are read in the order of the columns array: 0 ID, 1 TITLE, 2
                            // MESSAGE, 3 TIMESTAMP, 4 STATUS. The ID is parsed as a long.
                            for (int i = 0; i < result.getCount(); i++) {
                                result.moveToPosition(i);
                                // Populates each cell
                                messages.add(new Message(Long.parseLong(result.getString(0)),
                                        result.getString(1), result.getString(2),
                                        result.getString(3), result.getString(4)));
                            }
                            result.close();
                            database.close();
                        } catch (Exception e) {
                            // A row that cannot be read ends this pass with the rows read so far.
                            result.close();
                            database.close();
                        }
                    }
                    // The spinner is hidden in both cases. For example, three rows give three
                    // items and hide the empty view, while zero rows make the ListView show the
                    // empty view instead.
                    if (messages.size() > 0) {
                        progressBar.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        messageList.setEmptyView(emptyView);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Same query and display as LoadMessagesTask, but it also writes STATUS "2" back for each row
     * whose STATUS is "1". It is started from onResume and after each delete.
     */
    private class LoadAndMarkReadMessagesTask extends AsyncTask<String, String, Cursor> {
        @Override
        protected Cursor doInBackground(String... params) {
            String[] columns = new String[]{"ID", "TITLE", "MESSAGE", "TIMESTAMP", "STATUS"};
            database.open();
            return database.query("EFLMESSAGES", columns, "ID DESC");
        }

        protected void onPostExecute(final Cursor result) {
            runOnUiThread(new Runnable() {

                public void run() {
                    messages.clear();

                    if (result == null) {
                        database.close();
                    } else {
                        try {
                            for (int i = 0; i < result.getCount(); i++) {
                                result.moveToPosition(i);
                                // Populates each cell
                                messages.add(new Message(Long.parseLong(result.getString(0)),
                                        result.getString(1), result.getString(2),
                                        result.getString(3), result.getString(4)));
                                // The Message was already built from the old status, so this pass
                                // still shows "1" for that row, and the next load shows "2".
                                if (result.getString(4).equalsIgnoreCase("1")) {
                                    ContentValues row = new ContentValues();
                                    row.put("STATUS", "2");
                                    String where = "ID = ?";
                                    String[] whereArgs = new String[]{result.getString(0)};
                                    // Updates by ID with a bound argument while the cursor is
                                    // still open on the same database.
                                    database.update("EFLMESSAGES", row, where, whereArgs);
                                }
                            }
                            result.close();
                            database.close();
                        } catch (Exception e) {
                            // A row that cannot be read ends this pass with the rows read so far.
                            result.close();
                            database.close();
                        }
                    }
                    if (messages.size() > 0) {
                        progressBar.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        messageList.setEmptyView(emptyView);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Both the backing list and the adapter are emptied before the spinner shows, so the old rows
     * disappear while the task runs.
     */
    private void loadMessagesAndMarkRead() {
        messages.clear();
        adapter.clear();
        progressBar.setVisibility(View.VISIBLE);
        new LoadAndMarkReadMessagesTask().execute();
    }

    /**
     * Same as loadMessagesAndMarkRead, but it leaves STATUS values as they are.
     */
    private void loadMessages() {
        messages.clear();
        adapter.clear();
        progressBar.setVisibility(View.VISIBLE);
        new LoadMessagesTask().execute();
    }

    /**
     * Any failure is swallowed, such as getCurrentFocus returning null when no view has focus, so
     * calling this with no keyboard open does nothing.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Registered for the MessageReceived action in onResume and unregistered in onPause, so only a
     * visible screen refreshes. Each broadcast waits 1000 ms on a Handler for the main thread,
     * where LocalBroadcastManager delivers, then reloads without marking read and cancels the
     * notification with the id shown. A failure to cancel is ignored.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    // Update stored messages
                    loadMessages();
                    try {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(Integer.parseInt("2569563"));
                    } catch (Exception e) {
                    }
                }
            }, 1000);
        }
    };

    /**
     * Delete message that is swiped.
     *
     * @param listView  The list that was swiped.
     * @param positions Positions of the dismissed items.
     */
    @Override
    public void onDismiss(ViewGroup listView, int[] positions) {
        // Each position indexes messages to find the row ID. That row is deleted from EFLMESSAGES,
        // the item is removed from the adapter, a reload that also marks read is started, and a
        // snackbar confirms the delete.
        for (int position : positions) {
            String table = "EFLMESSAGES";
            String whereClause = "ID = ?";
            String[] whereArgs = new String[]{String.valueOf(messages.get(position).getId())};
            database.open();
            database.deleteRows(table, whereClause, whereArgs);
            database.close();
            // The item is looked up by position in the adapter before it is removed, so the
            // adapter and messages must hold the same order.
            adapter.remove(adapter.getItem(position));

            new LoadAndMarkReadMessagesTask().execute();

            Snackbar.make(rootLayout, "Message deleted successfully", Snackbar.LENGTH_SHORT).show();


        }
    }


    /**
     * Gates the screen on two saved flags. When LOGIN and LOADED are both true the user stays, and
     * the NEWMESSAGE extra may set fromNewMessage; any other combination signs the user out and
     * opens LoginActivity. The list, adapters and spacing are set up afterwards, and loading waits
     * for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean loggedIn = sharedPreferences.getBoolean("LOGIN", false);
        boolean loaded = sharedPreferences.getBoolean("LOADED", false);

        if (loggedIn) {
            if (loaded) {
                try {
                    // Missing extras leave fromNewMessage false, and any exception while reading
                    // them is ignored.
                    if (getIntent().getExtras() != null) {
                        if (getIntent().getExtras().getBoolean("NEWMESSAGE")) {
                            fromNewMessage = true;
                        }
                    }
                } catch (Exception e) {
                }
            } else {
                // The alerts topic is unsubscribed and the instance ID deleted only when alerts
                // were on. Clearing every preference afterwards drops LOGIN and LOADED along with
                // everything else.
                if(sharedPreferences.getBoolean("ALERTS", false)) {
                    try {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } catch (IOException e) {

                    }
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.apply();
                Toast.makeText(MessageActivity.this, "Please login again", Toast.LENGTH_LONG).show();
                startActivity(new Intent(MessageActivity.this, LoginActivity.class));
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                finish();
            }
        } else {
            // Not logged in: the same sign-out steps as the branch above.
            if(sharedPreferences.getBoolean("ALERTS", false)) {
                try {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {

                }
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.apply();
            Toast.makeText(MessageActivity.this, "Please login again", Toast.LENGTH_LONG).show();
            startActivity(new Intent(MessageActivity.this, LoginActivity.class));
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            finish();
        }

        setContentView(R.layout.activity_messages);

        // initTables is called before any task opens the database.
        database = new AccountDatabase(this);
        database.initTables();
        messageList = (ListView) findViewById(R.id.listviewmessages);
        emptyView = (ScrollView) findViewById(android.R.id.empty);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        rootLayout = (RelativeLayout) findViewById(R.id.parentview);
        // The adapter is built on the same messages list that the tasks refill.
        adapter = new MessagesAdapter(MessageActivity.this, messages);
        // Create and set animation adapter with swipe action.
        swipeDismissAdapter = new SwipeDismissAdapter(adapter, MessageActivity.this);
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(swipeDismissAdapter);
        // The animation adapter is given its list before it becomes the list's adapter. Items then
        // swing in from the bottom, starting after a 300 ms delay.
        animationAdapter.setAbsListView(messageList);
        animationAdapter.getViewAnimator().setInitialDelayMillis(300);

        messageList.setClipToPadding(false);
        messageList.setDivider(null);
        Resources r = getResources();
        // 8 dp converted to pixels and truncated: at a density of 2.0 this gives a 16 px gap
        // between items in place of the removed divider.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                r.getDisplayMetrics());
        messageList.setDividerHeight(margin);
        messageList.setFadingEdgeLength(0);
        messageList.setFitsSystemWindows(true);

        // The same variable is reused for 12 dp of padding on every side, which is 24 px at
        // density 2.0. With clipToPadding off, items scroll into that padding.
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());

        messageList.setPadding(margin, margin, margin, margin);
        messageList.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
        messageList.setAdapter(animationAdapter);
        setupViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hides the keyboard and finishes. When the screen was opened from a new message, it
        // first starts HomeActivity with NEW_TASK and CLEAR_TASK, which replaces the whole task.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            if (fromNewMessage) {
                Intent intent = new Intent();
                intent.setClass(MessageActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The action bar's up arrow behaves the same as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                if (fromNewMessage) {
                    Intent intent = new Intent();
                    intent.setClass(MessageActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen reloads and marks read, so a message shown here moves from
        // STATUS "1" to "2".
        loadMessagesAndMarkRead();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("MessageReceived"));

        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Any exception while cancelling is ignored.
            notificationManager.cancel(Integer.parseInt("2569563"));
        } catch (Exception e) {
        }
    }
}
