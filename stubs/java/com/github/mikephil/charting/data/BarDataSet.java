/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): a series of bars and
 * their colour; the label is not drawn. Only the members the app calls.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {

    private final List<BarEntry> entries;
    private int color = 0xFF000000;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
