/*
 * Holds one resource identifier as a compile-time integer constant.
 */
package app.resources;

public final class ResourceIds2 {

    public static final int resourceId = 2131689472;
}
