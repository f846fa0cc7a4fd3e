/*
 * Stand-in for Play services' Preconditions (com.google.android.gms.common.internal) as the
 * sign-in account store calls it.
 */
package checks;

public final class Checks {

    /** Returns the reference, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
