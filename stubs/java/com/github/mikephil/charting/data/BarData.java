/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): what a bar chart shows,
 * one series and the share of each slot a bar fills. Only the members the app calls.
 */
package com.github.mikephil.charting.data;

public class BarData {

    private final BarDataSet series;
    private float barWidth = 0.85f;

    public BarData(BarDataSet series) {
        this.series = series;
    }

    public BarDataSet getDataSet() {
        return series;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
