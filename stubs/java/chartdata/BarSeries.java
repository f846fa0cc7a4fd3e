/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): a series of bars and
 * their colour (its BarDataSet); the label is not drawn. Only the members the app calls.
 */
package chartdata;

import java.util.List;

public class BarSeries {

    private final List<BarPoint> entries;
    private int color = 0xFF000000;

    public BarSeries(List<BarPoint> entries, String label) {
        this.entries = entries;
    }

    public List<BarPoint> getEntries() {
        return entries;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
