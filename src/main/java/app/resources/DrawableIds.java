/*
 * Holds four drawable resource identifiers as compile-time integer constants.
 */
package app.resources;

public final class DrawableIds {

    public static final int drawableId1 = 2130837505;

    public static final int drawableId2 = 2130837506;

    public static final int drawableId3 = 2130837517;

    public static final int drawableId4 = 2130837518;
}
