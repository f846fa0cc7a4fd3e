/*
 * Holds one fixed integer constant, assigned once in a static initializer.
 */
package app.ids;

public final class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2130968616;
    }
}
