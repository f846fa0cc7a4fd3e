/*
 * Stand-in for part of MPAndroidChart (a chart renderer, not served here): one bar's x index and
 * value (its BarEntry).
 */
package chartdata;

public class BarPoint {

    private final float x;
    private final float y;

    public BarPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
