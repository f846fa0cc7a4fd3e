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
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldanex.noqu.R;
import com.taldanex.noqu.activity.MessageActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.core.AccountDatabase;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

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

        String userIdentifier = sharedPreferences.getString("USERID", "");
        boolean loggedIn = sharedPreferences.getBoolean("LOGIN", false);
        boolean loaded = sharedPreferences.getBoolean("LOADED", false);

        // Messages that arrive while logged out, or before LOADED is set, are dropped without
        // notice.
        if (loggedIn && !userIdentifier.equalsIgnoreCase("") && loaded) {
            // A non-empty data map takes priority. The notification payload is used only when the
            // data map is empty.
            if (message.getData().size() > 0) {
                // title, message and type must all be present. If any one is missing, the whole
                // message is dropped.
                if (!message.getData().containsKey("title") || !message.getData().containsKey("message") || !message.getData().containsKey("type")) {
                    return;
                }

                // A sent timestamp is used as given. Otherwise the current time is stored in epoch
                // seconds, as the message list reads it.
                if (message.getData().containsKey("timestamp")) {
                    timeStamp = message.getData().get("timestamp");
                } else {
                    Calendar calendar = Calendar.getInstance();

                    timeStamp = String.valueOf(calendar.getTimeInMillis() / 1000);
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

                Calendar calendar = Calendar.getInstance();

                timeStamp = String.valueOf(calendar.getTimeInMillis() / 1000);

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
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 59625, pushNotificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(messageBody)
                .setSubText(messageBody)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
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

        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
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

        String userIdentifier = sharedPreferences.getString("USERID", "");
        boolean loggedIn = sharedPreferences.getBoolean("LOGIN", false);
        boolean loaded = sharedPreferences.getBoolean("LOADED", false);

        if (loggedIn && !userIdentifier.equalsIgnoreCase("") && loaded) {
            String eMailAddress = sharedPreferences.getString("EMAILADDRESS", "");
            String deviceId = sharedPreferences.getString("DEVICEID", "");
            String mobileToken = sharedPreferences.getString("token", "");

            OkHttpClient httpClient = new OkHttpClient();

            httpClient.setConnectTimeout(30, TimeUnit.SECONDS);
            httpClient.setReadTimeout(30,  TimeUnit.SECONDS);
            // Both timeouts are 30 seconds, and both listed TLS connection specs are allowed.
            httpClient.setConnectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));

            // Email, device id and registration id travel as query parameters. The stored token
            // goes in a "token" header.
            String finalUrl = HttpUrl.parse("https://apps.utility.example:18082/v10/updateregistration.php").newBuilder()
                    .addQueryParameter("email",    eMailAddress)
                    .addQueryParameter("deviceid", deviceId)
                    .addQueryParameter("registrationid", registrationId)
                    .build().toString();

            // The call runs asynchronously, and both callbacks are empty, so a failed registration
            // is neither reported nor retried.
            httpClient.newCall(new Request.Builder().header("token", mobileToken).url(finalUrl).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Request httpRequest, final IOException e) {}

                @Override
                public void onResponse(Response httpResponse) {}
            });
        }
    }

    /**
     * Returns true when at least one accessible-accounts row matches the identifier.
     * String.valueOf turns a null identifier into the text "null". Any exception gives false, so a
     * database error also drops non-Alert messages.
     */
    public Boolean isAccessibleAccount(String identifier) {
        try {
            AccountDatabase accountDatabase = new AccountDatabase(this);
            accountDatabase.initTables();

            String[] columns = new String[]{"ACCOUNTIDENTIFIER"};

            accountDatabase.open();

            Cursor cursor = accountDatabase.query("EFLACCESSIBLEACCOUNTS", columns, null);

            try {
                // A match is decided by comparing each stored identifier with the one given.
                while (cursor.moveToNext()) {
                    if (String.valueOf(identifier).equals(cursor.getString(0))) {
                        return true;
                    }
                }

                return false;
            } finally {
                cursor.close();
                accountDatabase.close();
            }
        } catch (Exception e) {
            return false;
        }
    }
}
