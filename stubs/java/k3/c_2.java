/*
 * Stand-in for Firebase's FirebaseApp (obfuscated k3.c_2 in the analytics connector; Firebase is a
 * service not rebuilt here): the one app, which is the default app with data collection on.
 */
package k3;

public class c_2 {

    /** Whether this is the default app. */
    public boolean q() {
        return true;
    }

    /** Whether data collection is on by default. */
    public boolean p() {
        return true;
    }
}
