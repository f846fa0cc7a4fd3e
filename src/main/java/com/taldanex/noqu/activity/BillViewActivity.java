package com.taldanex.noqu.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;

import com.taldanex.noqu.R;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import helpers.ActivityThemeHelper;
import helpers.ListTouchCallback;

import q4.d_2;
import q4.e_2;

/**
 * Bill view activity
 *
 */
public class BillViewActivity extends c.b_2 {

    String pdfUrl = "";
    String pdfFileName = "";
    PDFViewPager pdfViewPager;
    View pdfErrorView;
    d_2 pdfAdapter;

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
        G(toolbar);

        z().u(pdfFileName);
        z().s(true);

        ActivityThemeHelper.applyTheme(this);

        findViewById(R.id.nested_scroll_view)
                .setOnTouchListener(new ListTouchCallback(this) {

                    @Override
                    public void onSwipe() {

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

        try {
            final Bundle b = getIntent().getExtras();

            pdfUrl = b.getString("pdfURL");
            pdfFileName = b.getString("pdfFileName");

            // PDF viewer
            pdfViewPager = (PDFViewPager) findViewById(R.id.pdfViewPager);
            pdfErrorView = this.findViewById(R.id.pdfErrorView);

            // Load PDF
            pdfAdapter = new d_2.b_2(this).b(new e_2() {

                @Override
                public void a(Throwable throwable) {
                    pdfErrorView.setVisibility(View.VISIBLE);
                }

            }).d(pdfUrl).a();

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
        if (pdfViewPager != null && pdfViewPager.getAdapter() != null) {
            ((d_2) pdfViewPager.getAdapter()).s();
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
