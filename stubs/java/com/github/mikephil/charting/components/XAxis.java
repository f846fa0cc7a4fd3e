/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): the x axis
 * and where its labels go. Only the members the app calls.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { BOTTOM }

    /** The plain bars draw no labels, so this changes nothing. */
    public void setPosition(XAxisPosition position) {
    }
}
