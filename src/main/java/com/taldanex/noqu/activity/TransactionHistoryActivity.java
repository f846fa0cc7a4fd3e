package com.taldanex.noqu.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taldanex.noqu.R;
import com.taldanex.noqu.utils.AnimatedExpandableListView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActivityThemeHelper;
import app.core.ListTouchCallback;

public class TransactionHistoryActivity extends AppCompatActivity {

    //variables
    private AnimatedExpandableListView expandableListView;
    /**
     * Created once in onCreate and given the same list object as statements, so filling or
     * clearing statements changes what the adapter reports; notifyDataSetChanged must follow for
     * the list to redraw.
     */
    private StatementAdapter adapter;
    /**
     * Shared by reference with the adapter. It is filled only inside the UI-thread runnable of
     * fetchTransactions and emptied by loadTransactions and showError, so all changes happen on
     * the UI thread, where the adapter reads it.
     */
    List<StatementGroup> statements = new ArrayList<>();
    /**
     * Null until the first download starts, then replaced by a new spinner before each download;
     * every outcome of downloadStatement closes it through dismissProgress.
     */
    ProgressDialog progressDialog;
    /**
     * Shown only after a SUCCESS reply that yields no statement groups.
     */
    ScrollView emptyView;
    private ProgressBar progressBar;
    private Button retryButton;
    private TextView errorMessageView;

    //permission code for download
    final int PERMISSION_REQUEST_CODE = 14;

    //variables holding the data for the statement selected
    String statementDownloadId = "", statementIdentifier = "";

    /**
     * One list group built from an element of the reply's statement array. A setType of "None" in
     * any case marks the transactions since the last statement, which get no download button.
     */
    private static class StatementGroup {
        String setType;
        String closingBalance;
        String notes;
        String statementIdentifier;
        String statementDownloadId;
        List<StatementLine> lines = new ArrayList<>();
    }

    /**
     * One child row; fetchTransactions creates one only when both description and amount are
     * non-empty.
     */
    private static class StatementLine {
        String description;
        String date;
        String amount;
    }

    /**
     * Caches the views of an inflated group row and is stored as the row's tag, so a recycled row
     * skips findViewById.
     */
    private static class GroupViewHolder {
        TextView statementText;
        TextView balanceText;
        TextView notesText;
        Button downloadButton;
        LinearLayout balanceView;
        LinearLayout downloadView;
        View downloadDivider;
        LinearLayout groupHolder;
    }

    /**
     * Same caching for a child row, stored as its tag.
     */
    private static class ChildViewHolder {
        TextView typeText;
        TextView dateText;
        TextView amountText;
    }

    /**
     * Serves the shared statements list to the animated expandable list and handles clicks on both
     * the download button and the group body; group and child ids are simply their positions.
     */
    private class StatementAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter implements View.OnClickListener {
        private LayoutInflater inflater;

        private List<StatementGroup> statements;

        /**
         * The list is not set here; setStatements must run before the adapter is attached, since
         * every count and accessor reads that list.
         */
        public StatementAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the caller's reference, not a copy, so later changes to that list show up after
         * notifyDataSetChanged.
         */
        public void setStatements(List<StatementGroup> statement) {
            this.statements = statement;
        }

        @Override
        public StatementLine getChild(int groupPosition, int childPosition) {
            // Indexes into the group's kept lines, which hold only lines that passed the
            // empty-field filter in fetchTransactions.
            return statements.get(groupPosition).lines.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getRealChildView(int groupPosition, final int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {

            // Looked up by position on each bind, so the row always reflects the list's current
            // contents.
            final StatementLine child = getChild(groupPosition, childPosition);

            ChildViewHolder holder;
            // A null convertView means there is nothing to recycle, so the row is inflated and its
            // holder is attached as the tag; a recycled row already carries one.
            if (convertView == null) {
                holder = new ChildViewHolder();
                convertView = inflater.inflate(R.layout.list_child_statement, parent, false);

                //set the variables
                holder.typeText = convertView.findViewById(R.id.type);
                holder.dateText = convertView.findViewById(R.id.date);
                holder.amountText = convertView.findViewById(R.id.amount);

                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            //set the data
            holder.typeText.setText(child.description);
            holder.dateText.setText(child.date);
            holder.amountText.setText(child.amount);

            return convertView;

        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // A group can have zero lines, for example a statement whose every line had an empty
            // description or amount; such a group expands to nothing.
            return statements.get(groupPosition).lines.size();
        }

        @Override
        public StatementGroup getGroup(int groupPosition) {
            return statements.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // Reads the shared list's current size, so it is 0 before the first SUCCESS reply and
            // after showError clears the list.
            return statements.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            // Builds a group row: it reuses or inflates list_group_statement, fills it from the
            // StatementGroup at this position and tags the clickable views with that position.
            StatementGroup group = getGroup(groupPosition);

            GroupViewHolder holder;

            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = inflater.inflate(R.layout.list_group_statement, parent, false);

                //set the variables
                holder.statementText = convertView.findViewById(R.id.statement);
                holder.balanceText = convertView.findViewById(R.id.balance);
                holder.balanceView = convertView.findViewById(R.id.balanceview);
                holder.notesText = convertView.findViewById(R.id.notes);
                holder.downloadDivider = convertView.findViewById(R.id.downloadViewDivider);
                holder.downloadView = convertView.findViewById(R.id.downloadView);
                holder.downloadButton = convertView.findViewById(R.id.btnDownloadStatement);
                holder.groupHolder = convertView.findViewById(R.id.groupHolder);

                //set the listeners
                holder.downloadButton.setOnClickListener(this);
                holder.groupHolder.setOnClickListener(this);

                convertView.setTag(holder);

            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            //set the data

            //check if no statement group
            if (group.setType.equalsIgnoreCase("None")) {
                holder.statementText.setText("Transactions since last statement");
                holder.downloadView.setVisibility(View.GONE);
                holder.downloadDivider.setVisibility(View.GONE);
                holder.downloadButton.setVisibility(View.GONE);
                holder.balanceView.setGravity(Gravity.LEFT);
            } else {
                holder.statementText.setText("Statement #" + group.statementIdentifier);
                holder.downloadView.setVisibility(View.VISIBLE);
                holder.downloadDivider.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.balanceView.setGravity(Gravity.CENTER);
            }

            // The balance string is shown as received, with no formatting.
            holder.balanceText.setText(group.closingBalance);

            // Both branches set the visibility, since a recycled row keeps whatever the previous
            // group left; empty notes hide the view entirely.
            if (group.notes.equalsIgnoreCase("")) {
                holder.notesText.setText("");
                holder.notesText.setVisibility(View.GONE);
            } else {
                holder.notesText.setVisibility(View.VISIBLE);
                holder.notesText.setText(group.notes);
            }


            //set the tags
            holder.downloadButton.setTag(groupPosition);
            holder.groupHolder.setTag(groupPosition);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The tag is the group position that getGroupView stored as an Integer; the cast
            // unboxes it.
            int location = (int) v.getTag();

            int id = v.getId();
            // Download copies the group's ids into the activity fields before confirmDownload, so
            // they are still there when downloadStatement runs after the dialog and any permission
            // prompt. A tap on the group body toggles it with animation, the same as the
            // onGroupClick listener set in onCreate.
            if (id == R.id.btnDownloadStatement) {
                statementDownloadId = statements.get(location).statementDownloadId;
                statementIdentifier = statements.get(location).statementIdentifier;

                confirmDownload();
            } else if (id == R.id.groupHolder) {
                if (expandableListView.isGroupExpanded(location)) {
                    expandableListView.collapseGroupWithAnimation(location);
                } else {
                    expandableListView.expandGroupWithAnimation(location);
                }
            }
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which stay matched to their groups as long as the list keeps its
            // order between refreshes.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Every download outcome calls this on the UI thread; the null check means a call made before
     * any dialog exists does nothing.
     */
    private void dismissProgress(){
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    //method to download the selected statement
    private void downloadStatement() {

        //get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TransactionHistoryActivity.this);

        //get the user details
        String emailAddress = prefs.getString("EMAILADDRESS", "");
        String deviceID = prefs.getString("DEVICEID", "");
        // A missing value defaults to an empty string and is still sent; the token goes in a
        // request header rather than in the URL.
        String token = prefs.getString("token", "");

        // Builds a new client for each download with 30-second connect and read timeouts, allowing
        // both modern and compatible TLS connection specs.
        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://service.example:18082/v10/downloadbill.php").newBuilder();

        // addQueryParameter percent-encodes each value, so an email containing + or @ reaches the
        // server intact.
        urlBuilder.addQueryParameter("email", emailAddress);
        urlBuilder.addQueryParameter("deviceid", deviceID);
        // Holds the value of the group tapped most recently, copied by the adapter's onClick.
        urlBuilder.addQueryParameter("statementid", statementDownloadId);

        String url = urlBuilder.build().toString();

        Request request = new Request.Builder().header("token", token).url(url).build();

        //create the call
        Call call = client.newCall(request);

        //enqueue the call
        call.enqueue(new Callback() {

            // OkHttp calls back on a background thread, so UI work is posted with runOnUiThread. A
            // network or timeout failure only closes the spinner and shows a toast.
            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        Toast.makeText(TransactionHistoryActivity.this, "Unable to Download, Please try again later.", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override public void onResponse(Response response) throws IOException {
                // For a non-2xx status the body is closed to release the connection, and a
                // non-cancelable alert is shown instead of a toast.
                if (!response.isSuccessful()) {
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            AlertDialog.Builder builder = new AlertDialog.Builder(TransactionHistoryActivity.this);
                            builder.setMessage("Unable to Download, Please try again later.")
                                    .setTitle("Oooopss...")
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setCancelable(false)
                                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                } else {

                    // The file is named from the statement identifier and placed in the external
                    // cache dir; because the sink opens the file through a FileOutputStream,
                    // downloading the same statement again overwrites the same file.
                    String fileName = statementIdentifier + ".pdf";
                    try {
                        File file = new File(getExternalCacheDir(), fileName);

                        // Streams the whole body to disk. The finally block closes the sink even
                        // if writing throws, and that IOException then reaches the catch below.
                        BufferedSink sink = Okio.buffer(Okio.sink(file));
                        try {
                            sink.writeAll(response.body().source());
                        } finally {
                            sink.close();
                        }

                        // addCompletedDownload lists the cached file in the system Downloads UI
                        // with the file name as title and description, marks it scannable and
                        // shows a notification. If the service is null, the user gets the same
                        // failure alert as for a bad response.
                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        if (downloadManager != null) {
                            downloadManager.addCompletedDownload(file.getName(), file.getName(), true, "application/pdf", file.getAbsolutePath(), file.length(), true);

                            // The runnable captures file and fileName, which are effectively
                            // final, and passes the absolute path as pdfURL and the name as
                            // pdfFileName to BillViewActivity.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    dismissProgress();
                                    Toast.makeText(TransactionHistoryActivity.this, "Statement has been saved in the Downloads Folder.", Toast.LENGTH_LONG).show();

                                    //open the downloaded statement
                                    Intent intent = new Intent(TransactionHistoryActivity.this, BillViewActivity.class);
                                    Bundle extras = new Bundle();
                                    extras.putString("pdfURL", file.getAbsolutePath());
                                    extras.putString("pdfFileName", fileName);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(TransactionHistoryActivity.this);
                                    builder.setMessage("Unable to Download, Please try again later.")
                                            .setTitle("Oooopss...")
                                            .setIcon(R.mipmap.ic_launcher)
                                            .setCancelable(false)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            });
                        }
                    } catch (IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgress();
                                AlertDialog.Builder builder = new AlertDialog.Builder(TransactionHistoryActivity.this);
                                builder.setMessage("Unable to Download, Please try again later.")
                                        .setTitle("Oooopss...")
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        });
                    }
                }
            }

        });
    }

    /**
     * Must run after setContentView, since it looks up the toolbar and the list by id;
     * getSupportActionBar returns the toolbar once setSupportActionBar has been given it.
     */
    private void setupToolbar() {

        //set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.transactionhistory));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);

        //handle listview touch
        ListTouchCallback onTouch = new ListTouchCallback(this) {
            @Override
            public void onSwipeRight() {
                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            }
        };
        findViewById(R.id.listviewtransactions).setOnTouchListener(onTouch);
    }

    /**
     * Clears the shared list, shows the spinner and hides the error, then starts the request; it
     * runs on first load and from the retry button.
     */
    private void loadTransactions() {
        statements.clear();
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        errorMessageView.setVisibility(View.GONE);

        fetchTransactions();
    }

    /**
     * Requests the active account's transactions and maps the reply onto the view state on the UI
     * thread. EXPIRED logs the user out, SUCCESS fills statements, and UNAVAILABLE, ERROR, any
     * other status, a failed call or a parse error all show the retry view.
     */
    private void fetchTransactions() {

        //get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //get the user and account details
        String emailAddress = prefs.getString("EMAILADDRESS", "");
        String deviceID = prefs.getString("DEVICEID", "");
        // The stored account value is sent unchanged as accountidentifier.
        String account = prefs.getString("ACTIVEACCESSIBLEACCOUNTS", "");
        String token = prefs.getString("token", "");

        final OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        client.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

        HttpUrl.Builder urlBuilder = HttpUrl.parse("https://service.example:18082/v10/accounttransactions.php").newBuilder();

        urlBuilder.addQueryParameter("email", emailAddress);
        urlBuilder.addQueryParameter("deviceid", deviceID);
        urlBuilder.addQueryParameter("accountidentifier", account);

        String url = urlBuilder.build().toString();

        Request request = new Request.Builder().header("token", token).url(url).build();

        //create the call
        Call call = client.newCall(request);

        //enqueue the call
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError();
                    }
                });
            }

            @Override
            public void onResponse(Response response)
                    throws IOException {
                // For a non-2xx status the body is closed to release the connection, and the retry
                // view is shown.
                if (!response.isSuccessful()) {
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError();
                        }
                    });
                } else {
                    try {

                        // string() reads and closes the body. It is read here on the callback
                        // thread, so no network I/O happens on the UI thread.
                        final String responseString = response.body().string();

                        //check if response contains data else throw error
                        JSONArray mainArray = new JSONArray(responseString);

                        /*check the status with all first index*/
                        final JSONObject mainObject = mainArray.getJSONObject(0);

                        // Only STATUS is read here. The statements are parsed inside the runnable,
                        // so statements is changed only on the UI thread.
                        final String status = mainObject.getString("STATUS");


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Status values are compared ignoring case, so "expired" and
                                // "Expired" both log the user out.
                                if (status.equalsIgnoreCase("EXPIRED")) {
                                    Toast.makeText(TransactionHistoryActivity.this, "Please login again", Toast.LENGTH_LONG).show();
                                    // When the ALERTS preference is on, the alerts topic
                                    // subscription and the instance id are dropped before the
                                    // preferences are cleared. The IOException from
                                    // deleteInstanceId is ignored, so logout continues either way.
                                    boolean alerts = prefs.getBoolean("ALERTS", false);
                                    if (alerts) {
                                        try {
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("alerts");
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        } catch (IOException e) {
                                        }
                                    }

                                    // clear removes every stored value, including the email,
                                    // device id and token read above, so LoginActivity starts from
                                    // empty preferences.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.clear();
                                    editor.apply();

                                    // finish runs after the login screen is started, so back from
                                    // login does not return here.
                                    startActivity(new Intent(TransactionHistoryActivity.this, LoginActivity.class));
                                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                                    finish();
                                } else if (status.equalsIgnoreCase("UNAVAILABLE") || status.equalsIgnoreCase("ERROR")) {
                                    showError();
                                } else if (status.equalsIgnoreCase("SUCCESS")) {
                                    try {

                                        //get the statements
                                        JSONArray statementArray = mainArray.getJSONArray(1);

                                        if (statementArray.length() > 0) {
                                            for (int i = 0; i < statementArray.length(); i++) {
                                                JSONObject object = statementArray.getJSONObject(i);

                                                String setType = object.getString("setType");
                                                String statementIdentifier = object.getString("statementIdentifier");
                                                String statementDownloadId = object.getString("statementDownloadId");
                                                String statementClosingBalance = object.getString("statementClosingBalance");
                                                String statementNotes = object.getString("notes");

                                                final StatementGroup statementGroup = new StatementGroup();
                                                statementGroup.setType = setType;
                                                statementGroup.closingBalance = statementClosingBalance;
                                                statementGroup.notes = statementNotes;
                                                statementGroup.statementIdentifier = statementIdentifier;
                                                statementGroup.statementDownloadId = statementDownloadId;

                                                //get the line details
                                                JSONArray linesArray = object.getJSONArray("Line");
                                                if (linesArray.length() > 0) {
                                                    for (int j = 0; j < linesArray.length(); j++) {
                                                        JSONObject lineObject = linesArray.getJSONObject(j);

                                                        //get children details
                                                        String date = lineObject.getString("date");
                                                        String description = lineObject.getString("description");
                                                        String amount = lineObject.getString("amount");

                                                        // A line with an empty description or amount is
                                                        // dropped, but an empty date is kept. For example,
                                                        // date "", description "Fee", amount "2.00" is
                                                        // added, while description "" with amount "2.00" is
                                                        // skipped.
                                                        if (!description.equalsIgnoreCase("") && !amount.equalsIgnoreCase("")) {
                                                            StatementLine statementLine = new StatementLine();
                                                            statementLine.description = description;
                                                            statementLine.date = date;
                                                            statementLine.amount = amount;

                                                            statementGroup.lines.add(statementLine);
                                                        }
                                                    }

                                                }
                                                // Groups are added in reply order even when they
                                                // have no lines.
                                                statements.add(statementGroup);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        showError();
                                        return;
                                    } catch (Exception e) {
                                        showError();
                                        return;
                                    }

                                    // When there are groups, the spinner and empty view are hidden
                                    // and the adapter is told to redraw. With none, the empty view
                                    // is registered with the list and shown.
                                    if (statements.size() > 0) {

                                        progressBar.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.GONE);

                                        //populate the listview
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        progressBar.setVisibility(View.GONE);
                                        expandableListView.setEmptyView(emptyView);
                                        emptyView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // Any status other than the four handled above shows the retry
                                    // view.
                                    showError();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // Reached when the body is not a JSON array or lacks STATUS; the error
                        // view still has to be posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showError();
                            }
                        });
                    }
                }
            }

        });
    }

    /**
     * Clears the shared list and swaps the spinner for the retry button and the message;
     * retryButton then runs loadTransactions again.
     */
    private void showError() {
        statements.clear();
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        errorMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks before downloading. On Yes it checks the storage permission for the running API level,
     * READ_MEDIA_IMAGES from Android 13 (TIRAMISU) onward and WRITE_EXTERNAL_STORAGE below. When
     * the permission is already granted the download starts at once; otherwise the permission is
     * requested and onRequestPermissionsResult starts the download.
     */
    public void confirmDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Would you like to download this Statement?")
                .setCancelable(false)

                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        hideKeyboard();

                        //check for permissions
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(TransactionHistoryActivity.this,
                                    Manifest.permission.READ_MEDIA_IMAGES);
                            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(TransactionHistoryActivity.this,
                                        new String[] { Manifest.permission.READ_MEDIA_IMAGES },
                                        PERMISSION_REQUEST_CODE
                                );
                            } else {
                                // Each download gets a fresh non-cancelable spinner, so the user
                                // cannot tap another group while one request is running;
                                // downloadStatement's callbacks close it.
                                progressDialog = null;
                                progressDialog = new ProgressDialog(TransactionHistoryActivity.this);
                                progressDialog.setMessage("Downloading ...");
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.setIndeterminate(true);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                downloadStatement();
                            }
                        } else {
                            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(TransactionHistoryActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(TransactionHistoryActivity.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        PERMISSION_REQUEST_CODE
                                );
                            } else {
                                progressDialog = null;
                                progressDialog = new ProgressDialog(TransactionHistoryActivity.this);
                                progressDialog.setMessage("Downloading ...");
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressDialog.setIndeterminate(true);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                downloadStatement();
                            }
                        }

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No leaves the stored ids in place; they are overwritten by the next
                        // download tap.
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    //method to hide the keyboard
    public void hideKeyboard () {
        // getCurrentFocus returns null when no view has focus, for example after a swipe with no
        // field focused. The resulting exception is swallowed, so finishing the activity still
        // goes ahead.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }catch(Exception e) {
        }
    }

    void setupRetry() {
        // Retry reruns the full load, which clears the list and hides the error before asking
        // again.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTransactions();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactionhistory);

        // The views are looked up before the adapter, toolbar and load are set up, because those
        // steps and the later callbacks use them.
        expandableListView = (AnimatedExpandableListView) findViewById(R.id.listviewtransactions);
        emptyView = (ScrollView) findViewById(android.R.id.empty);
        progressBar = findViewById(R.id.progress);
        retryButton = findViewById(R.id.btnRetry);
        errorMessageView = findViewById(R.id.errorMessage);

        adapter = new StatementAdapter(TransactionHistoryActivity.this);
        // The adapter gets the activity's own list object, which later loads fill and clear in
        // place.
        adapter.setStatements(statements);

        expandableListView.setAdapter(adapter);

        // Returning true consumes the click, so the default non-animated expand does not also run;
        // the toggle uses the animated calls instead.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (expandableListView.isGroupExpanded(groupPosition)) {
                    expandableListView.collapseGroupWithAnimation(groupPosition);
                } else {
                    expandableListView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });

        setupToolbar();
        setupRetry();

        // Loading starts last, once the adapter, views and retry listener exist, since its
        // callbacks touch all of them.
        loadTransactions();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the right-slide animation and still passes the event on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // The toolbar's Up arrow closes the activity the same way as back, and returning true
        // stops further handling.
        if(menuItem.getItemId() == android.R.id.home){
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the first grant result is checked, matching the single permission asked for in
        // confirmDownload. A denial starts nothing, and the stored ids stay in place for the next
        // tap.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    progressDialog = null;
                    progressDialog = new ProgressDialog(TransactionHistoryActivity.this);
                    progressDialog.setMessage("Downloading ...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    downloadStatement();
                }
            }
        }
    }
}
