/*
 * Stand-in for Firebase Cloud Messaging's service base class (the push service can't be had here).
 * The host delivers a push by calling onMessageReceived, and a new registration token by onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
