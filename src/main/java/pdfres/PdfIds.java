/*
 * Views of the PDF page layout: the zoomable image that shows the rendered page.
 */
package pdfres;

import com.taldanex.noqu.R;

public final class PdfIds {
    public static final int pageImage = R.id.pdfPageImage;
}
