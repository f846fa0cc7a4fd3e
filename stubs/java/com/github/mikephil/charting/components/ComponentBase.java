/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): a chart part that can be
 * switched off, such as the legend. Only the members the app calls.
 */
package com.github.mikephil.charting.components;

public class ComponentBase {

    /** The plain bars draw no axes or legend, so this changes nothing. */
    public void setEnabled(boolean enabled) {
    }
}
