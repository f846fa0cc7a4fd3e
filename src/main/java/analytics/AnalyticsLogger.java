/*
 * Forwards analytics events and user properties to one process-wide AppMeasurementSdk. Any call
 * that the AnalyticsRules checks reject is dropped. getInstance builds the single instance lazily,
 * using double-checked locking on the class. For the default FirebaseApp it passes the app's
 * data-collection default to the SDK. It also subscribes so that later changes to that default
 * switch measurement on the same delegate. Callers use the EventLogger interface, and the logging
 * methods only filter and delegate.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.AnalyticsRules;
import com.google.firebase.events.Subscriber;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsLogger implements EventLogger {

    /**
     * The measurement SDK that every accepted call ends in; the constructor checks it is non-null.
     */
    private final AppMeasurementSdk delegate;

    /**
     * Concurrent map created empty for each instance.
     */
    final Map<String, Object> values;

    /**
     * Volatile so the unlocked null test in getInstance sees an instance fully built by another
     * thread.
     */
    private static volatile EventLogger instance;

    private AnalyticsLogger(AppMeasurementSdk delegate) {
        Preconditions.checkNotNull(delegate);
        this.delegate = delegate;
        this.values = new ConcurrentHashMap<>();
    }

    public static EventLogger getInstance(FirebaseApp app, Context context, Subscriber subscriber) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(subscriber);
        // Also rejects a context whose application context is null.
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsLogger.class) {
                if (instance == null) {
                    // Sized for the one flag; for a non-default app it stays empty, so the SDK
                    // gets no data-collection default.
                    Bundle bundle = new Bundle(1);

                    if(app.isDefaultApp())
                    {
                        // keep the delegate's data collection flag in sync with later changes
                        subscriber.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
                            boolean enabled = event.getPayload().enabled;
                            // Takes the same class lock as creation, so the callback waits while
                            // another thread holds the lock building the instance.
                            synchronized (AnalyticsLogger.class)
                            {
                                AnalyticsLogger logger = (AnalyticsLogger) instance;
                                logger.delegate.setMeasurementEnabled(enabled);
                            }
                        });

                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }

                    instance = new AnalyticsLogger(AppMeasurementSdk.getInstance(context, null, null, null, bundle));
                }
            }
        }
        return instance;
    }



    @Override
    public void setUserProperty(String origin, String name, Object value) {
        // The origin is checked before the property name, and a failed check returns silently with
        // nothing sent.
        if (!AnalyticsRules.isAllowedOrigin(origin)) {
            return;
        }
        if (!AnalyticsRules.isAllowedUserProperty(origin, name)) {
            return;
        }
        delegate.setUserProperty(origin, name, value);
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        // A null bundle becomes an empty one, so the rule checks and the delegate always get a
        // non-null bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!AnalyticsRules.isAllowedOrigin(origin)) {
            return;
        }
        // The checks run in order: origin, then event name with its parameters, then origin and
        // event together; the first failure drops the event without an error.
        if (!AnalyticsRules.isAllowedEvent(name, bundle)) {
            return;
        }
        if (!AnalyticsRules.isAllowedEventForOrigin(origin, name, bundle)) {
            return;
        }
        // Reached only by events that passed every check, just before the bundle goes to the SDK.
        AnalyticsRules.markRealAppException(origin, name, bundle);
        delegate.logEvent(origin, name, bundle);
    }

}
