/*
 * Base ViewPager adapter that opens a PDF with the platform PdfRenderer and reports its page
 * count. The constructor stores the settings and calls init. init opens the file, sizes bitmaps
 * from the first page times scale, and creates a circular bitmap cache. If init fails, the bitmap
 * cache stays null, the error goes to errorHandler, and getCount returns 0.
 * close recycles the cached bitmaps and releases the renderer.
 */
package pdf.viewer;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

public class PdfPagerAdapter extends PagerAdapter {

    protected LayoutInflater inflater;
    protected BitmapCache bitmapCache;
    protected Context context;
    protected String filePath;
    protected int preloadCount;
    protected float scale;
    protected PdfRenderer renderer;
    /**
     * Replaced only when the constructor receives a non-null handler.
     */
    protected PdfErrorHandler errorHandler = new SilentErrorHandler();

    public PdfPagerAdapter(Context context, final String filePath, PdfErrorHandler errorHandler) {
        this.filePath = filePath;
        this.context = context;
        this.scale = 2f;
        this.preloadCount = 1;
        if (errorHandler != null) {
            this.errorHandler = errorHandler;
        }
        // init runs here, so the cache is built from the scale and preloadCount held at this
        // moment.
        init();
    }

    @Override
    public int getCount() {
        return this.renderer != null ? this.renderer.getPageCount() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view is its own key, because instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    public void close() {
        clearCache();
        if (this.renderer != null) {
            this.renderer.close();
        }
    }

    protected RenderConfig buildRenderConfig(PdfRenderer renderer, float scale) {
        PdfRenderer.Page page = openPage(renderer, 0);
        RenderConfig config = new RenderConfig();
        config.setScale(scale);
        config.setCount(preloadCount);
        // All pages share the first page's size. A 595x842 page at scale 2 gives 1190x1684
        // bitmaps.
        config.setWidth((int) (page.getWidth() * scale));
        config.setHeight((int) (page.getHeight() * scale));
        page.close();
        return config;
    }

    protected PdfRenderer.Page openPage(PdfRenderer renderer, int pageNumber) {
        return renderer.openPage(pageNumber);
    }

    /**
     * A path that exists is opened read-only. Otherwise a path without a leading slash is resolved
     * under the app cache directory, so "doc.pdf" becomes cacheDir/doc.pdf. Any other path goes
     * through the content resolver as a file URI. A missing file raises FileNotFoundException,
     * which init reports.
     */
    protected ParcelFileDescriptor openParcelFd(String filePath)
            throws FileNotFoundException {
        File file = new File(filePath);
        if (file.exists()) {
            return ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        ParcelFileDescriptor descriptor;
        if (isRelative(filePath)) {
            descriptor = ParcelFileDescriptor.open(new File(context.getCacheDir(),
                    filePath), ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            URI uri = URI.create(String.format("file://%s", filePath));
            descriptor = context.getContentResolver().openFileDescriptor(Uri.parse(uri.toString()), "r");
        }
        return descriptor;
    }

    protected void init() {
        try {
            this.renderer = new PdfRenderer(openParcelFd(this.filePath));
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final RenderConfig config = buildRenderConfig(renderer, this.scale);
            this.bitmapCache = new CircularBitmapCache(config);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // The platform refuses a password-protected file (SecurityException) and a file
            // without pages (IllegalArgumentException for page 0).
            errorHandler.onError(e);
        }
    }

    protected boolean isRelative(String filePath) {
        return !filePath.startsWith("/");
    }

    protected void clearCache() {
        // The cache is null when init failed.
        if (this.bitmapCache != null) {
            this.bitmapCache.clear();
        }
    }
}
