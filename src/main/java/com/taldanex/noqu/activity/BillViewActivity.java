/*
 * Displays a PDF whose location and title arrive as intent extras, using a paged PDF viewer with a
 * scaling adapter. onCreate reads the extras and builds the adapter with an error handler that
 * reveals an error view, and any exception during this setup closes the activity. The toolbar
 * shows the file name. Back, Up and a right swipe all close with a slide animation, and onDestroy
 * closes the adapter.
 */
package com.taldanex.noqu.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import app.core.ActivityThemeHelper;
import app.core.ListTouchCallback;

import pdf.viewer.PdfErrorHandler;
import pdf.viewer.ScalePdfPagerAdapter;

/**
 * Bill view activity
 *
 */
public class BillViewActivity extends AppCompatActivity {

    /**
     * These stay empty strings if reading the extras fails, so the toolbar title is then blank.
     */
    String pdfUrl = "";
    String pdfFileName = "";
    PDFViewPager pdfViewPager;
    View pdfErrorView;
    ScalePdfPagerAdapter pdfAdapter;

    /**
     * Any exception, including the one raised when no view has focus, is ignored so closing always
     * goes ahead.
     */
    private void hideKeyboard() {

        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            // Ignore exception
        }
    }

    private void setupToolbar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title comes from pdfFileName, so setupToolbar must run after the extras have been
        // read in onCreate.
        getSupportActionBar().setTitle(pdfFileName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityThemeHelper.applyStatusBarColor(this);

        findViewById(R.id.nested_scroll_view)
                .setOnTouchListener(new ListTouchCallback(this) {

                    @Override
                    public void onSwipeRight() {

                        hideKeyboard();
                        finish();

                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                    }

                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billview);

        // A missing extras bundle throws here and is caught below. setupToolbar still runs
        // afterwards, because finish does not return from onCreate.
        try {
            final Bundle extras = getIntent().getExtras();

            pdfUrl = extras.getString("pdfURL");
            pdfFileName = extras.getString("pdfFileName");

            // PDF viewer
            pdfViewPager = (PDFViewPager) findViewById(R.id.pdfViewPager);
            pdfErrorView = this.findViewById(R.id.pdfErrorView);

            // Load PDF
            pdfAdapter = new ScalePdfPagerAdapter.Builder(this).setErrorHandler(new PdfErrorHandler() {

                @Override
                public void onError(Throwable throwable) {
                    // Load failures only reveal the error view; the activity stays open.
                    pdfErrorView.setVisibility(View.VISIBLE);
                }

            }).setFileName(pdfUrl).build();

            pdfViewPager.setAdapter(pdfAdapter);
        } catch (Exception ex) {

            // Something went wrong so close this activity
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }

        setupToolbar();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The adapter is closed only if setup got far enough to attach one.
        if (pdfViewPager != null && pdfViewPager.getAdapter() != null) {
            ((ScalePdfPagerAdapter) pdfViewPager.getAdapter()).close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideKeyboard();
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                hideKeyboard();
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
