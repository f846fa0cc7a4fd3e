/*
 * Stand-in for the measurement SDK's AppMeasurementSdk (Firebase analytics is a service not rebuilt
 * here): one instance per process. Nothing is sent anywhere: it keeps the events it is given, as the
 * measurement service would receive them.
 */
package com.google.android.gms.measurement.api;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppMeasurementSdk {

    private static AppMeasurementSdk instance;

    private final List<String> events = new CopyOnWriteArrayList<>();

    private AppMeasurementSdk() {
    }

    /** The process's one instance; the arguments only matter to the real service. */
    public static synchronized AppMeasurementSdk getInstance(Context context, String origin, String appId,
                                                             String appInstanceId, Bundle parameters) {
        if (instance == null) {
            instance = new AppMeasurementSdk();
        }
        return instance;
    }

    /** Logs an event. */
    public void logEvent(String origin, String name, Bundle parameters) {
        events.add(origin + ":" + name);
    }

    /** Sets a user property. */
    public void setUserProperty(String origin, String name, Object value) {
    }

    /** Turns data collection on or off. */
    public void setMeasurementEnabled(boolean enabled) {
    }

    /** The events logged so far, each as "origin:name", oldest first. */
    public List<String> events() {
        return events;
    }
}
