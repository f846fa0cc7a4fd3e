/*
 * Contract for sending user properties and named events, each tagged with an origin string.
 */
package analytics;

import android.os.Bundle;

public interface EventLogger {
    void setUserProperty(String origin, String name, Object value);

    void logEvent(String origin, String name, Bundle bundle);

}
