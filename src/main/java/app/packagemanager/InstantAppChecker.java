/*
 * Answers whether the app runs as an Instant App and caches the result in static fields guarded by
 * the class lock. A second call with the same application context returns the cached value.
 * Otherwise the result of PlatformVersion.isAtLeastO() decides whether PackageManager is asked or a
 * supervisor runtime class is probed for with the caller's class loader.
 */
package app.packagemanager;

import com.google.android.gms.common.util.PlatformVersion;

import android.content.Context;

public class InstantAppChecker {

    private static Context lastAppContext;
    private static Boolean cachedInstantApp;

    /**
     * Returns true if the app is running as an Instant App. The result is cached per application context.
     */
    public static synchronized boolean isInstantApp(Context context) {
        Context appContext = context.getApplicationContext();

        // A cache hit needs the very same application context object (== identity), and any other
        // context recomputes and replaces the cache.
        if (lastAppContext != null && lastAppContext == appContext && cachedInstantApp != null) {

            return cachedInstantApp.booleanValue();
        }
        cachedInstantApp = null;

        if (PlatformVersion.isAtLeastO()) {

            cachedInstantApp = appContext.getPackageManager().isInstantApp();
        }
        else {

            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantApp = Boolean.TRUE;
            }
            catch (ClassNotFoundException e) {
                cachedInstantApp = Boolean.FALSE;
            }

        }

        lastAppContext = appContext;

        return cachedInstantApp.booleanValue();
    }
}
