package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.g_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import k3.c_2;

import q3.d_2;

import w1.p_2;

public class AnalyticsLogger implements EventLogger {

    private final k2.a_2 delegate;

    final Map<String, Object> values;

    private static volatile EventLogger instance;

    private AnalyticsLogger(k2.a_2 delegate) {
        p_2.j(delegate);
        this.delegate = delegate;
        this.values = new ConcurrentHashMap<>();
    }

    public static EventLogger getInstance(c_2 app, Context context, d_2 subscriber) {
        p_2.j(app);
        p_2.j(context);
        p_2.j(subscriber);
        p_2.j(context.getApplicationContext());
        if (instance == null) {
            synchronized (AnalyticsLogger.class) {
                if (instance == null) {
                    Bundle bundle = new Bundle(1);

                    if(app.q())
                    {
                        // keep the delegate's data collection flag in sync with later changes
                        subscriber.b(k3.a_2.class, Runnable::run, win -> {
                            boolean enabled = ((k3.a_2)win.a()).a;
                            synchronized (AnalyticsLogger.class)
                            {
                                AnalyticsLogger logger = (AnalyticsLogger) instance;
                                logger.delegate.c(enabled);
                            }
                        });

                        bundle.putBoolean("dataCollectionDefaultEnabled", app.p());
                    }

                    instance = new AnalyticsLogger(g_2.b(context, null, null, null, bundle).f());
                }
            }
        }
        return instance;
    }



    @Override
    public void setUserProperty(String origin, String name, Object value) {
        if (!m3.a_2.a(origin)) {
            return;
        }
        if (!m3.a_2.c(origin, name)) {
            return;
        }
        delegate.b(origin, name, value);
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!m3.a_2.a(origin)) {
            return;
        }
        if (!m3.a_2.b(name, bundle)) {
            return;
        }
        if (!m3.a_2.d(origin, name, bundle)) {
            return;
        }
        m3.a_2.e(origin, name, bundle);
        delegate.a(origin, name, bundle);
    }

}
