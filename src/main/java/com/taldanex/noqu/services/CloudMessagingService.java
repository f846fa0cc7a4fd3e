/*
 * Receives Firebase Cloud Messaging events for a signed-in user. A refreshed token is sent to the
 * server through updateRegistration. An incoming message is first checked against the same login
 * gate: the LOGIN flag is set, USERID is non-empty and the LOADED flag is set. A message that
 * passes is shown as a notification, stored in the local account database and broadcast as
 * "MessageReceived", in that order, so open screens can update. Messages that fail the gate or
 * lack required fields are dropped without notice.
 */
package com.taldanex.noqu.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import broadcast.Broadcaster;

import com.taldanex.noqu.R;
import com.taldanex.noqu.activity.MessageActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.core.AccountDatabase;

import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import http.Protocol;
import http.RequestUrl;
import http.ResponseCallback;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import notification.NotificationHelper;

public class CloudMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // Null or empty tokens are never registered.
        if (token != null && !token.equalsIgnoreCase("")) {
            updateRegistration(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String title, messageBody, timeStamp;

        String USERIDENTIFIER = sharedPreferences.getString("USERID", "");
        boolean loggedIn = sharedPreferences.getBoolean("LOGIN", false);
        boolean registeredEMailAddress = sharedPreferences.getBoolean("LOADED", false);

        // Messages that arrive while logged out, or before LOADED is set, are dropped without
        // notice.
        if (loggedIn && !USERIDENTIFIER.equalsIgnoreCase("") && registeredEMailAddress) {
            // A non-empty data map takes priority. The notification payload is used only when the
            // data map is empty.
            if (message.getData().size() > 0) {
                // title, message and type must all be present. If any one is missing, the whole
                // message is dropped.
                if (!message.getData().containsKey("title") || !message.getData().containsKey("message") || !message.getData().containsKey("type")) {
                    return;
                }

                // A sent timestamp is used as given. Otherwise the current time is formatted in
                // the device's default date-time style.
                if (message.getData().containsKey("timestamp")) {
                    timeStamp = message.getData().get("timestamp");
                } else {
                    DateFormat dateFormat = DateFormat.getDateTimeInstance();
                    Calendar calendar = Calendar.getInstance();

                    timeStamp = dateFormat.format(calendar.getTime());
                }

                // Messages of type "Alert" skip the account check. Any other type is shown only if
                // accountnumber names a row in the accessible-accounts table. requireNonNull
                // throws if the type key maps to null.
                if (!Objects.requireNonNull(message.getData().get("type")).equalsIgnoreCase("Alert") && !isAccessibleAccount(message.getData().get("accountnumber"))) {
                    return;
                }

                title = message.getData().get("title");
                messageBody = message.getData().get("message");
            } else {
                // A notification payload needs both a title and a body. Its timestamp is always
                // the time of receipt.
                if (message.getNotification() == null || message.getNotification().getTitle() == null || message.getNotification().getBody() == null) {
                    return;
                }

                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                Calendar calendar = Calendar.getInstance();

                timeStamp = dateFormat.format(calendar.getTime());

                title = message.getNotification().getTitle();
                messageBody = message.getNotification().getBody();
            }

            showMessageNotification(title, messageBody, timeStamp);
        }
    }

    /**
     * Builds and posts the notification, then saves the message and broadcasts it. The inputs are
     * trimmed first, so the notification, the stored row and the broadcast all carry the same
     * text.
     */
    private void showMessageNotification(String title, String messageBody, String timeStamp) {
        title = title.trim();
        messageBody = messageBody.trim();
        timeStamp = timeStamp.trim();

        Intent pushNotificationIntent = new Intent(this, MessageActivity.class);

        pushNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pushNotificationIntent.putExtra("NEWMESSAGE", true);

        // With FLAG_ONE_SHOT the pending intent can be used only once. Tapping opens
        // MessageActivity with NEWMESSAGE set to true.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 59625, pushNotificationIntent, PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationHelper.Builder builder = new NotificationHelper.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setSubText(messageBody)
                .setAutoCancel(true)
                .setStyle(new NotificationHelper.BigText().setText(messageBody))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a notification needs an existing channel. Creating the channel on
        // every message does no harm, because an existing channel keeps its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Utility Message", NotificationManager.IMPORTANCE_DEFAULT);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        if (notificationManager != null) {
            // The notification id is fixed, so each new message replaces the previous notification
            // rather than adding another.
            notificationManager.notify(2569563, builder.build());
        }

        // The save and the broadcast still happen when NotificationManager is unavailable.
        saveMessage(title, messageBody, timeStamp);

        Intent pushNotification = new Intent("MessageReceived");

        pushNotification.putExtra("title", title);
        pushNotification.putExtra("messageBody", messageBody);
        pushNotification.putExtra("timeStamp", timeStamp);

        Broadcaster.getInstance(this).send(pushNotification);
    }

    /**
     * The new ID is the table's current maximum plus one; for example, a maximum of 7 gives 8. The
     * database is opened once to read the maximum and again to insert. Any failure is swallowed,
     * so the broadcast after this call still goes out.
     */
    private void saveMessage(String title, String messageBody, String timeStamp) {
        try {
            AccountDatabase accountDatabase = new AccountDatabase(this);
            accountDatabase.initTables();

            accountDatabase.open();

            int messageIndex = accountDatabase.maxId("EFLMESSAGES");

            messageIndex++;

            accountDatabase.close();

            ContentValues contentValues = new ContentValues();

            contentValues.put("ID", messageIndex);
            contentValues.put("TITLE", title);
            contentValues.put("MESSAGE", messageBody);
            contentValues.put("TIMESTAMP", timeStamp);
            // Every saved message starts with STATUS "1".
            contentValues.put("STATUS", "1");

            accountDatabase.open();

            accountDatabase.insert("EFLMESSAGES", contentValues);

            accountDatabase.close();
        } catch (Exception ignored) {}
    }

    /**
     * Registers the token only under the same login gate as onMessageReceived. Otherwise the token
     * is not sent.
     */
    private void updateRegistration(final String registrationId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String USERIDENTIFIER = sharedPreferences.getString("USERID", "");
        boolean loggedIn = sharedPreferences.getBoolean("LOGIN", false);
        boolean registeredEMailAddress = sharedPreferences.getBoolean("LOADED", false);

        if (loggedIn && !USERIDENTIFIER.equalsIgnoreCase("") && registeredEMailAddress) {
            String eMailAddress = sharedPreferences.getString("EMAILADDRESS", "");
            String deviceId = sharedPreferences.getString("DEVICEID", "");
            String mobileToken = sharedPreferences.getString("token", "");

            HttpClient httpClient = new HttpClient();

            httpClient.setConnectTimeout(30, TimeUnit.SECONDS);
            httpClient.setReadTimeout(30,  TimeUnit.SECONDS);
            // Both timeouts are 30 seconds, and both listed protocol versions are allowed.
            httpClient.setProtocols(Arrays.asList(Protocol.VERSION_1, Protocol.VERSION_2));

            // Email, device id and registration id travel as query parameters. The stored token
            // goes in a "token" header.
            String finalUrl = RequestUrl.parse("https://apps.utility.example:18082/v10/updateregistration.php").edit()
                    .addParam("email",    eMailAddress)
                    .addParam("deviceid", deviceId)
                    .addParam("registrationid", registrationId)
                    .build().toString();

            // The call runs asynchronously, and both callbacks are empty, so a failed registration
            // is neither reported nor retried.
            httpClient.newCall(new HttpRequest.Builder().header("token", mobileToken).url(finalUrl).build()).enqueue(new ResponseCallback() {
                @Override
                public void onFailure(HttpRequest httpRequest, final IOException e) {}

                @Override
                public void onResponse(HttpResponse httpResponse) {}
            });
        }
    }

    /**
     * Returns true when at least one accessible-accounts row matches the identifier.
     * String.valueOf turns a null identifier into the text "null". Any exception gives false, so a
     * database error also drops non-Alert messages.
     */
    public Boolean isAccessibleAccount(String Identifier) {
        try {
            AccountDatabase accountDatabase = new AccountDatabase(this);
            accountDatabase.initTables();

            // The identifier comes from the push payload, so it is escaped before it goes into the SQL
            String whereStatement = "ACCOUNTIDENTIFIER = " + DatabaseUtils.sqlEscapeString(String.valueOf(Identifier));
            String[] whereArgs = new String[]{"ACCOUNTIDENTIFIER"};

            accountDatabase.open();

            Cursor c = accountDatabase.query("EFLACCESSIBLEACCOUNTS", whereArgs, whereStatement);
            c.moveToFirst();

            // A match is decided only by the row count after the query.
            if (c.getCount() > 0) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
