/*
 * Layout of one PDF page in the viewer (res/layout/pdf_page.xml).
 */
package pdfres;

import com.taldanex.noqu.R;

public final class PdfLayouts {
    public static final int page = R.layout.pdf_page;
}
