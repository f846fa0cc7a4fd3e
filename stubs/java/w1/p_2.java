/*
 * Stand-in for Play services' Preconditions (obfuscated w1.p_2 in the analytics connector).
 */
package w1;

public final class p_2 {

    /** Returns the reference, or throws NullPointerException when it is null. */
    public static <T> T j(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
