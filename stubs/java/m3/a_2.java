/*
 * Stand-in for the analytics connector's rules on origins, event names and user properties
 * (obfuscated m3.a_2; Firebase analytics is a service not rebuilt here). Origins that the
 * measurement service keeps for itself and events it reserves are refused; the service's rules for
 * particular origins and user properties are not rebuilt.
 */
package m3;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public final class a_2 {

    private static final List<String> RESERVED_ORIGINS = Arrays.asList("auto", "app", "am");
    private static final List<String> RESERVED_EVENTS = Arrays.asList("_e", "_f", "_iap", "_s", "_au", "_ui", "_cd");

    /** Whether events and user properties may come from this origin. */
    public static boolean a(String origin) {
        return !RESERVED_ORIGINS.contains(origin);
    }

    /** Whether an event of this name with these parameters may be logged. */
    public static boolean b(String name, Bundle parameters) {
        return !RESERVED_EVENTS.contains(name) && !parameters.containsKey("_r") && !parameters.containsKey("_dbg");
    }

    /** Whether this origin may set this user property. */
    public static boolean c(String origin, String name) {
        return true;
    }

    /** Whether this origin may log this event. */
    public static boolean d(String origin, String name, Bundle parameters) {
        return true;
    }

    /** Marks an app-exception event from the crash reporter ("clx") as real. */
    public static void e(String origin, String name, Bundle parameters) {
        if ("clx".equals(origin) && "_ae".equals(name)) {
            parameters.putLong("_r", 1);
        }
    }
}
