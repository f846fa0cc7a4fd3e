/*
 * Shows each PDF page in a zoomable SubsamplingScaleImageView. instantiateItem inflates the page
 * layout and takes the cache bitmap for the position. It then renders the page into that bitmap
 * and adds the view to the pager. Clicks on the image go to clickListener. Builder collects
 * settings, runs the constructor, whose init already builds the cache, then copies its remaining
 * fields onto the adapter and builds the cache again from its preload count and render scale.
 */
package pdf.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import com.taldanex.noqu.R;

import listener.DefaultClickListener;

public class ScalePdfPagerAdapter extends PdfPagerAdapter {

    ViewTransform viewTransform = new ViewTransform();
    /**
     * The anonymous listener reads this field at click time, so replacing it later also affects
     * views that already exist.
     */
    View.OnClickListener clickListener = new DefaultClickListener();

    public ScalePdfPagerAdapter(Context context, String filePath, PdfErrorHandler errorHandler) {
        super(context, filePath, errorHandler);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View view = inflater.inflate(R.layout.pdf_page, container, false);
        final SubsamplingScaleImageView imageView = view.findViewById(R.id.pdfPageImage);

        // When init failed, the inflated view is returned without being added to the container.
        if (renderer != null && getCount() >= position) {
            PdfRenderer.Page page = openPage(renderer, position);
            // Cache slots are shared. With preloadCount 1 the capacity is 3, so position 4 reuses
            // position 1's bitmap (4 % 3 = 1), erased first.
            Bitmap bitmap = bitmapCache.get(position);
            imageView.setImage(ImageSource.bitmap(bitmap));
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(v);
                }
            });

            // Null clip and transform scale the whole page onto the bitmap. The page must be
            // closed before another page can be opened.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            // Index 0 inserts the view at the start of the container's children.
            container.addView(view, 0);
        }
        return view;
    }

    @Override
    public void close() {
        super.close();
    }

    public static class Builder {
        Context context;
        String fileName = "";
        float scale = 1;
        float translateX = 0;
        float translateY = 0;
        int preloadCount = 1;
        float renderScale = 2f;
        PdfErrorHandler errorHandler = new SilentErrorHandler();
        View.OnClickListener clickListener = new DefaultClickListener();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The constructor runs init before preloadCount and renderScale are copied in, so the
         * cache is built again from them once the file is open.
         */
        public ScalePdfPagerAdapter build() {
            ScalePdfPagerAdapter adapter = new ScalePdfPagerAdapter(context, fileName, errorHandler);
            adapter.viewTransform.setScale(scale);
            adapter.viewTransform.setTranslateX(translateX);
            adapter.viewTransform.setTranslateY(translateY);
            adapter.preloadCount = preloadCount;
            adapter.scale = renderScale;
            if (adapter.renderer != null && adapter.bitmapCache != null) {
                adapter.bitmapCache = new CircularBitmapCache(adapter.buildRenderConfig(adapter.renderer, adapter.scale));
            }
            adapter.clickListener = clickListener;

            return adapter;
        }

        public Builder setErrorHandler(PdfErrorHandler errorHandler) {
            // A null handler is rejected here, whereas the adapter constructor falls back to the
            // silent handler.
            if (errorHandler == null) {
                throw new IllegalStateException("You can't provide a null PdfErrorHandler");
            }

            this.errorHandler = errorHandler;
            return this;
        }

        public Builder setPreloadCount(int preloadCount) {
            this.preloadCount = preloadCount;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }
    }

}
