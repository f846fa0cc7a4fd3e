/*
 * Holds two view identifiers as compile-time integer constants.
 */
package app.resources;

public final class ViewIds {

    public static final int viewId1 = 2131361794;

    public static final int viewId2 = 2131361807;
}
