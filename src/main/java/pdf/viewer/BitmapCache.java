/*
 * Hands out a bitmap for each page position and drops all of them on clear.
 */
package pdf.viewer;

import android.graphics.Bitmap;

public interface BitmapCache {
    Bitmap get(int position);

    void clear();
}
