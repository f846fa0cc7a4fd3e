/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): an axis (its AxisBase),
 * keeping the formatter of its labels. Only the members the app calls.
 */
package chartaxis;

import chartformat.AxisValueFormatter;

public class ChartAxis extends ChartComponent {

    private AxisValueFormatter valueFormatter;

    /** The plain bars draw no grid, so this changes nothing. */
    public void setDrawGridLines(boolean enabled) {
    }

    public void setValueFormatter(AxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public AxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
