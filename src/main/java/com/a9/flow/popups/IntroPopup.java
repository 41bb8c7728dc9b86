/*
 * Shows a paged introduction: a ViewPager gets one page per entry of
 * FlowConstants.HELP_SCREEN_PAGES, each with that entry's image and message. A page indicator
 * follows the selected page, and the start button is shown only on the last page. The constructor
 * makes this popup the manager's active one and binds the start and close buttons to hide(false).
 * fillView builds the pager on the popup's own view. History, shelf animation and recreation on
 * orientation change are turned off.
 */
package com.a9.flow.popups;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.constants.FlowConstants;
import com.a9.flow.widgets.PageIndicatorView;

/**
 * Popup for introduction
 */
public class IntroPopup extends Popup {

    public IntroPopup(PopupManager popupManager) {
        super(popupManager);
        popupManager.setActive(this);
        this.lockWithoutX();

        // The buttons are looked up in the activity, so they must already be in its view hierarchy
        // when this constructor runs; otherwise findViewById returns null and setOnClickListener
        // fails.
        Activity activity = m_manager.getActivity();

        // -- add start and close button listeners
        View btn = activity.findViewById(R.id.startButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closePopup(view);
            }
        });
        btn = activity.findViewById(R.id.closeButton);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closePopup(view);
            }
        });
    }

    public void closePopup(View view)
    {
        hide(false);
    }

    @Override
    protected View getViewCacheView() {
        return null;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.intro;
    }

    /**
     * The pager, indicator and start button are all looked up in getView(), so that view must hold
     * the intro layout before this runs.
     */
    @Override
    protected void fillView() {
        final View v = getView();
        ViewPager viewpager = (ViewPager) v.findViewById(R.id.intro_viewpager);
        viewpager.setAdapter(new MyPagerAdapter());
        viewpager.setCurrentItem(0);
        final PageIndicatorView pageIndicator = (PageIndicatorView)v.findViewById(R.id.pageIndicator);
        pageIndicator.setCurrentPageNumber(0);

        // This listener is attached after setCurrentItem(0), so it is not called for the first
        // page, and the start button keeps its layout visibility until the page first changes.
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                pageIndicator.setCurrentPageNumber(i);
                showButtons(v, i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {}

            private void showButtons(View view, int pageNum){
                Button startButton = (Button)view.findViewById(R.id.startButton);
                // With four pages, only pageNum 3 gives lastPage true; every other page hides the
                // button with GONE.
                boolean lastPage = (pageNum == FlowConstants.HELP_SCREEN_PAGES.length-1);
                startButton.setVisibility( (lastPage) ? View.VISIBLE : View.GONE);
            }

        });
    }

    @Override
    protected void addToHistory() {
    }

    protected void animateToShelf() { }

    /**
     * Override since IntroPopup should not recreate on orientation change.
     */
    @Override
    public boolean recreateOnOrientationChange() {
        return false;
    }

    protected void popDown(boolean gesture) {
        super.popDown(gesture);
    }

    private class MyPagerAdapter extends PagerAdapter
    {

        /**
         * The inflated page view is itself returned as the key object, which is what lets
         * isViewFromObject compare by identity and destroyItem remove it directly.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            // Only the upper bound is checked here.
            if(position >= FlowConstants.HELP_SCREEN_PAGES.length)
                throw new IllegalArgumentException("Illegal position: "+position);

            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with attachToRoot false and then calling addView attaches the page to the
            // pager exactly once.
            View view = inflater.inflate( R.layout.help_screen_container, container, false);

            // -- set the image
            ImageView img = (ImageView)view.findViewById(R.id.help_image);
            img.setImageResource(FlowConstants.HELP_SCREEN_PAGES[position].getImageId());

            // -- set the message
            TextView txtView = (TextView)view.findViewById(R.id.help_message);
            txtView.setText(FlowConstants.HELP_SCREEN_PAGES[position].getTextId());

            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return FlowConstants.HELP_SCREEN_PAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == (View) o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
