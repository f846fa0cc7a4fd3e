/*
 * Holds one int resource identifier as a constant for other code to reference.
 */
package resources;

public final class LayoutIds {
    public static final int resourceId = 2130968795;
}
