/*
 * Holds one int resource identifier as a constant for other code to reference.
 */
package resources;

public final class StringIds {
    public static final int resourceId = 2131821280;
}
