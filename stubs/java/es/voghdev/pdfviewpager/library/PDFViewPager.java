/*
 * Stand-in for pdfviewpager's PDFViewPager (es.voghdev.pdfviewpager, not served here): a ViewPager
 * placed in a layout, to which the screen hands the project's own pdf.viewer adapter through
 * setAdapter; each page of the PDF is one page of the pager.
 */
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class PDFViewPager extends ViewPager {

    public PDFViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
