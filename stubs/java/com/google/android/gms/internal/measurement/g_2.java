/*
 * Stand-in for the measurement SDK's entry point (obfuscated com.google.android.gms.internal.
 * measurement.g_2 in the analytics connector; Firebase analytics is a service not rebuilt here):
 * one instance per process, handing out the measurement delegate.
 */
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

public final class g_2 {

    private static g_2 instance;

    private final k2.a_2 measurement = new k2.a_2();

    private g_2() {
    }

    /** The process's one instance; the arguments only matter to the real service. */
    public static synchronized g_2 b(Context context, String appId, String origin, String appInstanceId, Bundle parameters) {
        if (instance == null) {
            instance = new g_2();
        }
        return instance;
    }

    /** The measurement delegate that events and user properties go to. */
    public k2.a_2 f() {
        return measurement;
    }
}
