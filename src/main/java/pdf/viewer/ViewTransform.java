/*
 * Holds a zoom scale and an x/y translation. The defaults mean no zoom and no offset.
 */
package pdf.viewer;

public class ViewTransform {
    float scale = 1;
    float translateX = 0;
    float translateY = 0;

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    public void setTranslateY(float translateY) {
        this.translateY = translateY;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
