/*
 * Reuses a fixed ring of same-sized bitmaps across page positions. Each position maps to slot
 * position modulo capacity. A slot's bitmap is created on first use and cleared to transparent
 * every time it is handed out.
 */
package pdf.viewer;

import android.graphics.Bitmap;
import android.graphics.Color;

public class CircularBitmapCache implements BitmapCache {

    Bitmap[] bitmaps;
    private Bitmap.Config config;
    private int width;
    private int height;
    private int capacity;

    public CircularBitmapCache(RenderConfig renderConfig) {
        // This gives the current page and N neighbours on each side distinct slots. With N=1,
        // positions 4, 5 and 6 map to slots 1, 2 and 0.
        this.capacity = computeCapacity(renderConfig.getCount());
        this.width = renderConfig.getWidth();
        this.height = renderConfig.getHeight();
        this.config = renderConfig.getConfig();
        bitmaps = new Bitmap[capacity];
    }

    private int computeCapacity(int count) {
        // 2N + 1, where 'N' is the number of preloaded pages
        return 2 * count + 1;
    }

    protected void allocate(int index) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        bitmaps[index] = bitmap;
    }

    public Bitmap getBitmapAt(int position) {
        int index = indexOf(position);

        if (bitmaps[index] == null) {
            allocate(index);
        }
        // The slot may still hold a previous page's pixels, so it is erased before reuse.
        bitmaps[index].eraseColor(Color.TRANSPARENT);

        return bitmaps[index];
    }

    protected int indexOf(int position) {
        return position % capacity;
    }

    @Override
    public void clear() {
        recycleAll();
    }

    protected void recycleAll() {
        for (int i = 0; i < capacity; i++) {
            Bitmap bitmap = bitmaps[i];
            if (bitmap != null) {
                bitmap.recycle();
                // Nulling the slot makes the next get allocate a fresh bitmap instead of returning
                // a recycled one.
                bitmaps[i] = null;
            }
        }
    }

    @Override
    public Bitmap get(int position) {
        return getBitmapAt(position);
    }
}
