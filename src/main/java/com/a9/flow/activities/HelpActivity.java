/*
 * Shows a swipeable help walkthrough and a link to more help. A ViewPager adapter builds one page
 * per entry in FlowConstants.HELP_SCREEN_PAGES, setting each page's image and text from that
 * entry. A page change listener moves the page indicator to the selected page. getMoreHelp counts
 * the click and opens WebViewActivity with the help URL passed as an extra.
 */
package com.a9.flow.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.constants.FlowConstants;
import com.a9.flow.metrics.MManager;
import com.a9.flow.widgets.PageIndicatorView;

/**
 * Activity to display help screen
 */
public class HelpActivity extends FlowBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initPaging();
    }

    /**
     * Initializes views for page
     */
    private void initPaging() {
        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View a_view, Object a_obj) {
                // Pages are keyed by their own view, since instantiateItem returns the inflated
                // view itself and destroyItem removes that same object.
                return a_view == a_obj;
            }

            @Override
            public int getCount() {
                // The page count equals the number of help entries, so an empty array shows no
                // pages.
                return FlowConstants.HELP_SCREEN_PAGES.length;
            }

            @Override
            public Object instantiateItem(ViewGroup collection, final int position) {
                // The page is inflated with no parent so that the addView below attaches it
                // exactly once. The position indexes HELP_SCREEN_PAGES, so position 2 shows the
                // third entry's image and text.
                final View viewHolder = getLayoutInflater().inflate(R.layout.help_screen_container, null);
                ((ImageView) viewHolder.findViewById(R.id.help_image)).setImageResource(FlowConstants.HELP_SCREEN_PAGES[position].getImageId());
                ((TextView) viewHolder.findViewById(R.id.help_message)).setText(FlowConstants.HELP_SCREEN_PAGES[position].getTextId());
                collection.addView(viewHolder, 0);
                return viewHolder;

            }

            @Override
            public void destroyItem(ViewGroup collection, int position, Object view) {
                collection.removeView((View) view);
            }
        };

        ViewPager pager = (ViewPager) findViewById(R.id.help_viewpager);
        pager.setAdapter(pagerAdapter);
        setPageChangeListener(pager);
    }

    /**
     * Adds page change listener
     *
     * @param pager View pager to set page change listener on
     */
    private void setPageChangeListener(ViewPager pager) {
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pageNumber) {
                // Only a settled selection moves the indicator; the scroll callbacks are empty, so
                // the indicator does not follow a drag between pages.
                updatePageIndicator(pageNumber);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            private void updatePageIndicator(int pageNumber) {
                // The indicator is looked up on each selection rather than cached, and it receives
                // the adapter's zero-based position.
                PageIndicatorView pageIndicatorView = (PageIndicatorView) findViewById(R.id.pageIndicator);
                pageIndicatorView.setCurrentPageNumber(pageNumber);
            }
        });
    }


    /**
     * Function to initiate "Get More Help"
     * @param view View on which the help button was clicked.
     */
    public void getMoreHelp(View view) {
        // The count is incremented before the web page opens, so each tap is counted whether or
        // not the page loads.
        MManager.incrementCount("ClickCountMoreHelp");

        //Create Intent to start WebViewActivity to load page
        Intent intent = new Intent(this, WebViewActivity.class);

        //Add the URL to open in webview
        intent.putExtra(getString(R.string.extraUrl), getString(R.string.helpUrl));

        //Start activity
        startActivity(intent);
    }
}
