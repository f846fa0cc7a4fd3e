/*
 * Stand-in for the analytics connector's rules on origins, event names and user properties
 * (Firebase analytics is a service not rebuilt here). Origins that the
 * measurement service keeps for itself and events it reserves are refused; the service's rules for
 * particular origins and user properties are not rebuilt.
 */
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class AnalyticsRules {

    private static final List<String> RESERVED_ORIGINS = Arrays.asList("auto", "app", "am");
    private static final List<String> RESERVED_EVENTS = Arrays.asList("_e", "_f", "_iap", "_s", "_au", "_ui", "_cd");

    /** Whether events and user properties may come from this origin. */
    public static boolean isAllowedOrigin(String origin) {
        return !RESERVED_ORIGINS.contains(origin);
    }

    /** Whether an event of this name with these parameters may be logged. */
    public static boolean isAllowedEvent(String name, Bundle parameters) {
        return !RESERVED_EVENTS.contains(name) && !parameters.containsKey("_r") && !parameters.containsKey("_dbg");
    }

    /** Whether this origin may set this user property. */
    public static boolean isAllowedUserProperty(String origin, String name) {
        return true;
    }

    /** Whether this origin may log this event. */
    public static boolean isAllowedEventForOrigin(String origin, String name, Bundle parameters) {
        return true;
    }

    /** Marks an app-exception event from the crash reporter ("clx") as real. */
    public static void markRealAppException(String origin, String name, Bundle parameters) {
        if ("clx".equals(origin) && "_ae".equals(name)) {
            parameters.putLong("_r", 1);
        }
    }
}
