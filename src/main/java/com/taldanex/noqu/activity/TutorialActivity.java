/*
 * Runs a three-page onboarding pager and then hands off to HomeActivity. Each page's title,
 * description, image and background colour are read from parallel arrays by page position, and
 * WizardPagerAdapter builds the pages from them. When the user settles on a page,
 * pageChangeListener redraws the indicator dots, shows the Got It button only on the last page and
 * recolours the navigation bar to match that page. Both Got It and Skip open the home screen and
 * finish this activity. setUpViews must run after setContentView, because it looks up views in
 * that layout.
 */
package com.taldanex.noqu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;

import com.taldanex.noqu.R;

import androidx.core.content.ContextCompat;

import app.core.ActivityThemeHelper;

public class TutorialActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private Button gotItButton;

    private WizardPagerAdapter adapter;
    /**
     * These arrays are indexed by page position, and titles.length sets both the page count and
     * the dot count. images and colors must have at least as many entries, or instantiateItem
     * throws ArrayIndexOutOfBoundsException.
     */
    private String[] titles = {"Bills & Payments", "Update Details", "Usage & Metering"},
            descriptions = {"View your latest bills and statements, and keep track of all payments made.", "Keep your details upto date so that we can keep you updated with news and overdues.", "View your usage for each month and keep track of all your usage."};
    private int[] images =  {R.drawable.img_wizard_1, R.drawable.img_wizard_2, R.drawable.img_wizard_3};
    /**
     * These are background colour resources for each page. onPageSelected sets the same three
     * colours on the navigation bar through separate hard-coded branches, so a change here must be
     * repeated there.
     */
    private int[] colors = {R.color.loginbuttontext, R.color.blue_grey_600, R.color.deep_orange_600};

    /**
     * Rebuilds every dot on each call instead of toggling the old one. Clearing the layout first
     * stops dots from piling up across calls. position must be in 0..titles.length-1.
     */
    private void updateDots(final int position) {
        LinearLayout dotsLayout = findViewById(R.id.layoutDots);

        final ImageView[] dots = new ImageView[titles.length];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new ImageView(this);

            // Sizes and margins are raw pixels, not density-scaled units.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(15, 15));
            params.setMargins(10, 10, 10, 10);

            dots[i].setLayoutParams(params);
            dots[i].setImageResource(R.drawable.shape_circle);
            dots[i].setColorFilter(getResources().getColor(R.color.overlay_dark_30), PorterDuff.Mode.SRC_IN);

            dotsLayout.addView(dots[i]);
        }

        // The loop dims every dot, and these two lines then re-tint only the selected one. For
        // example, position 2 leaves the first two dots dimmed and lights the third.
        dots[position].setImageResource(R.drawable.shape_circle);
        dots[position].setColorFilter(getResources().getColor(R.color.grey_10), PorterDuff.Mode.SRC_IN);
    }

    private void setUpViews() {
        viewPager = findViewById(R.id.view_pager);

        gotItButton = findViewById(R.id.btn_got_it);

        // Draws the dots for page 0 now, because the page-change listener only reports later
        // selections.
        updateDots(0);

        adapter = new WizardPagerAdapter();

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Hidden at first and shown by onPageSelected only on the last page.
        gotItButton.setVisibility(View.GONE);

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip below does the same thing, so the two handlers must be kept in step.
                startActivity(new Intent(TutorialActivity.this, HomeActivity.class));

                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

                // Finishing removes the tutorial from the back stack, so Back on the home screen
                // does not return here.
                finish();
            }
        });

        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TutorialActivity.this, HomeActivity.class));

                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        setUpViews();

        ActivityThemeHelper.makeStatusBarTransparent(this);

        // Starts with the colour that onPageSelected uses for page 0.
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.loginbuttontext));
    }

    public class WizardPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched again for each page; the field is not read anywhere else.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_wizard_color, container, false);

            ((TextView) view.findViewById(R.id.title)).setText(titles[position]);
            ((TextView) view.findViewById(R.id.description)).setText(descriptions[position]);
            ((ImageView) view.findViewById(R.id.image)).setImageResource(images[position]);
            ((RelativeLayout) view.findViewById(R.id.lyt_parent)).setBackgroundColor(getResources().getColor(colors[position]));

            // The pager expects instantiateItem to attach the view itself. The returned view is
            // the key that isViewFromObject and destroyItem use.
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // Matches by identity, because instantiateItem returns the page view itself as the
            // key.
            return v == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {};

        @Override
        public void onPageSelected(int position) {
            updateDots(position);

            // With three titles, only position 2 shows the button.
            gotItButton.setVisibility(position == titles.length - 1 ? View.VISIBLE : View.GONE);

            // Positions beyond 2 leave the navigation bar colour unchanged.
            if (position == 0) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(TutorialActivity.this, R.color.loginbuttontext));
            } else if (position == 1) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(TutorialActivity.this, R.color.blue_grey_600));
            } else if (position == 2) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(TutorialActivity.this, R.color.deep_orange_600));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {};
    };
}
