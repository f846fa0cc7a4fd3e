/*
 * Stand-in for Play services' platform-version check (obfuscated a2.l_2 in the callers): tells
 * whether the device runs at least a given Android version.
 */
package a2;

import android.os.Build;

public final class l_2 {

    /** Android 8.0 (API 26) or later. */
    public static boolean i() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /** Android 4.4 (API 19) or later. */
    public static boolean e() {
        return Build.VERSION.SDK_INT >= 19;
    }
}
