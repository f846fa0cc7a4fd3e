/*
 * Stand-in for Firebase's FirebaseInstanceId (part of the push service that can't be had here).
 * Deleting the instance id forgets the topics the device was subscribed to.
 */
package com.google.firebase.iid;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public void deleteInstanceId() throws IOException {
        FirebaseMessaging.getInstance().getTopics().clear();
    }
}
