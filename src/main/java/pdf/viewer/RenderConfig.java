/*
 * Carries bitmap settings from the adapter to the cache: pixel width and height, preload count,
 * scale, and a pixel format fixed at ARGB_8888.
 */
package pdf.viewer;

import android.graphics.Bitmap;

public class RenderConfig {

    /**
     * Four bytes per pixel, so a 1190x1684 bitmap takes about 8 MB.
     */
    private final static Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.ARGB_8888;
    Bitmap.Config config = DEFAULT_CONFIG;
    int width;
    int height;
    float scale;
    /**
     * Preload count N, from which the cache derives its capacity.
     */
    int count;

    public Bitmap.Config getConfig() {
        return config;
    }

    public int getHeight() {
        return height;
    }

    public int getCount() {
        return count;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
