/*
 * Stand-in for the measurement SDK's AppMeasurementSdk (obfuscated k2.a_2 in the analytics
 * connector; Firebase analytics is a service not rebuilt here). Nothing is sent anywhere: it keeps
 * the events it is given, as the measurement service would receive them.
 */
package k2;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2 {

    private final List<String> events = new CopyOnWriteArrayList<>();

    /** Logs an event. */
    public void a(String origin, String name, Bundle parameters) {
        events.add(origin + ":" + name);
    }

    /** Sets a user property. */
    public void b(String origin, String name, Object value) {
    }

    /** Turns data collection on or off. */
    public void c(boolean enabled) {
    }

    /** The events logged so far, each as "origin:name", oldest first. */
    public List<String> events() {
        return events;
    }
}
