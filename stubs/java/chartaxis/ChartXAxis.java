/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): the x axis (its XAxis)
 * and where its labels go. Only the members the app calls.
 */
package chartaxis;

public class ChartXAxis extends ChartAxis {

    public enum LabelPosition { BOTTOM }

    /** The plain bars draw no labels, so this changes nothing. */
    public void setPosition(LabelPosition position) {
    }
}
