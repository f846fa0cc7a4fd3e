/*
 * Holds two fixed integer constants with consecutive values, assigned once in a static
 * initializer.
 */
package app.ids;

public final class ResourceIdPair {
    public static final int firstResourceId;
    public static final int secondResourceId;

    static {
        firstResourceId = 2131165276;
        secondResourceId = 2131165277;
    }
}
