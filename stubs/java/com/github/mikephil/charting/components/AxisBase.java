/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): an axis,
 * keeping the formatter of its labels. Only the members the app calls.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase extends ComponentBase {

    private ValueFormatter valueFormatter;

    /** The plain bars draw no grid, so this changes nothing. */
    public void setDrawGridLines(boolean enabled) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
