/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): turns an axis value into
 * its label (its ValueFormatter).
 */
package chartformat;

public abstract class AxisValueFormatter {

    public abstract String getFormattedValue(float value);
}
