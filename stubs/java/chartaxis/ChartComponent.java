/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): a chart part that can be
 * switched off (its ComponentBase), such as the legend. Only the members the app calls.
 */
package chartaxis;

public class ChartComponent {

    /** The plain bars draw no axes or legend, so this changes nothing. */
    public void setEnabled(boolean enabled) {
    }
}
