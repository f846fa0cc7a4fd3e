/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): what a bar chart shows,
 * one series and the share of each slot a bar fills (its BarData). Only the members the app calls.
 */
package chartdata;

public class BarChartData {

    private final BarSeries series;
    private float barWidth = 0.85f;

    public BarChartData(BarSeries series) {
        this.series = series;
    }

    public BarSeries getDataSet() {
        return series;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
