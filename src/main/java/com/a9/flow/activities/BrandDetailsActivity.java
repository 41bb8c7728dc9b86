/*
 * Shows a brand page: a header with the brand name and an optional logo, up to three product
 * results, a footer that opens the full search when more exist, and up to five popular search
 * suggestions. onCreate reads the extras, uses the brand string as the filter when none is given,
 * starts a filtered product search through FlowSearchLookup and a suggestion request through
 * PISAManager, then builds the static header. If the filtered search comes back empty, a plain
 * keyword search is started in its place. Saving, sharing and deleting go through the
 * DetailsActivity overrides, and saving stores the brand in ProductHistory.
 */
package com.a9.flow.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.metrics.RefMarker;
import com.a9.flow.search.FlowSearchListener;
import com.a9.flow.search.FlowSearchLookup;
import com.a9.flow.search.ProductSearchAdapter;
import com.a9.flow.util.AmazonProductDetailsUtil;
import com.a9.flow.util.ErrorReportingUtil;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.ScanType;
import com.a9.pisa.PISAManager;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.search.PISASearchResponse;
import com.a9.pisa.search.PISASearchSuggestionRequest;
import com.a9.pisa.search.models.Suggestions;
import com.a9.pisa.subscriber.PISAResultSubscriber;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for details on Brand
 */
public class BrandDetailsActivity extends DetailsActivity implements PISAResultSubscriber<Suggestions>, FlowSearchListener {
    private static final String TAG = BrandDetailsActivity.class.getSimpleName();
    private static final int MAX_SEARCH_RESULTS_COUNT = 3;
    private static final int MAX_SUGGESTIONS = 5;
    
    /**
     * The intent extra keys that the caller uses to pass the brand name, an optional search filter
     * and the encoded logo image.
     */
    public static final String INTENT_EXTRA_BRAND_STRING = "intent_extra_brand_string";
    public static final String INTENT_EXTRA_BRAND_FILTER = "intent_extra_brand_filter";
    public static final String INTENT_EXTRA_THUMBNAIL = "intent_extra_thumbnail";

    /**
     * Encoded image bytes from the intent, turned into a Bitmap by BitmapFactory in initView. They
     * may be null, in which case the logo view is never made visible.
     */
    private byte[] mThumbnail;
    private String mBrandString;
    /**
     * Takes the value of mBrandString when the intent has no filter extra, and is passed on to
     * every search this screen opens.
     */
    private String mBrandFilter;
    /**
     * Replaced by an unfiltered lookup when the filtered search returns nothing, so later checks
     * see the lookup that is running now.
     */
    private FlowSearchLookup mLookup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before startLoad, so the views already exist when the callbacks fill
        // them.
        setContentView(R.layout.activity_brand_details);
        mBrandString = getIntent().getStringExtra(INTENT_EXTRA_BRAND_STRING);        
        mThumbnail = getIntent().getByteArrayExtra(INTENT_EXTRA_THUMBNAIL);
        mBrandFilter = getIntent().getStringExtra(INTENT_EXTRA_BRAND_FILTER);
        if (mBrandFilter == null) {
            mBrandFilter = mBrandString;
        }
        startLoad();
        initView();
    }

    private void initView() {
        TextView logoTv = (TextView) findViewById(R.id.brand_string_header);
        logoTv.setText(mBrandString);

        if(mThumbnail != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(mThumbnail, 0, mThumbnail.length);
            ImageView imv = (ImageView) findViewById(R.id.brand_details_logo_image);
            imv.setImageBitmap(bitmap);
            imv.setVisibility(View.VISIBLE);
        }

        TextView searchBox = (TextView) findViewById(R.id.show_brand_string);
        searchBox.setText(getString(R.string.amazon_search_results_for, mBrandString));

        List<Integer> actions = new ArrayList<Integer>();
        actions.add(R.id.action_share);
        // Whether delete or save is shown depends on whether history already holds an item keyed
        // by the brand string, the same key that getItemId returns.
        if(ProductHistory.hasHistoryItem(mBrandString)) {
            actions.add(R.id.action_delete);
        } else {
            actions.add(R.id.action_save);
        }

        setActions(actions);
        // The error-report control is shown only when ErrorReportingUtil hands a listener to
        // onReady. The request is keyed by getItemId.
        ErrorReportingUtil.getErrorReportingOnClickListener(this, getItemId(), new ErrorReportingUtil.ErrorReportListenerCallback() {
            @Override
            public void onReady(View.OnClickListener listener) {
                View errorReporting = findViewById(R.id.error_reporting);
                errorReporting.setOnClickListener(listener);
                errorReporting.setVisibility(View.VISIBLE);
            }
        }, false);
    }

    @Override
    protected void startLoad() {
        super.startLoad();

        mLookup = new FlowSearchLookup(this, this, mBrandString, null, false, mBrandFilter);
        mLookup.getFirstPage();

        // Counted once per load whenever a filter is set, and that includes the default copied
        // from the brand string in onCreate.
        if (mBrandFilter != null) {
            MManager.incrementCount("BrandSearchCount");
        }

        // fire off request for suggestions
        PISAManager.getInstance(this).sendSearchSuggestionRequest(this, new PISASearchSuggestionRequest(mBrandString + " "));
    }

    // ------------------------------------------------------------------------------------
    // DetailsActivity overrides
    // ------------------------------------------------------------------------------------
    @Override
    protected String getItemId() {
        // The brand string is both the history key and the title.
        return mBrandString;
    }

    @Override
    protected String getItemTitle() {
        return mBrandString;
    }

    @Override
    protected boolean saveItem() {
        // Stores the brand with its filter, the LOGO scan type and the thumbnail, then
        // toggleDeleteAndSave swaps the save action for delete.
        ProductHistory.addBrand(mBrandString, mBrandFilter, ScanType.LOGO, mThumbnail);
        toggleDeleteAndSave();
        Toast.makeText(this, getString(R.string.toast_save), Toast.LENGTH_SHORT).show();
        
        return true;
    }

    @Override
    protected boolean shareItem() {
        ItemUtil.shareText(mBrandString, this, this.getString(R.string.shareBrandMessage), this.getString(R.string.shareBrandSubject));
        return true;
    }
    
    // ------------------------------------------------------------------------------------
    // Amazon Search Suggestions SDK delegates
    // ------------------------------------------------------------------------------------
    @Override
    public void onError(Exception error) {
        // The suggestion subscriber and the search listener both land here, so a failure in either
        // request stops progress and shows the error state.
        stopProgress();
        handleError();
        FlowLog.e(TAG, error.toString());
    }
    
    @Override
    public void onCompleted(Suggestions result) {
        // A null result or an empty suggestion list leaves the suggestions section hidden.
        if (result != null && result.getSuggestions() != null && !result.getSuggestions().isEmpty()) {
            ((TextView)findViewById(R.id.popular_searches_tv)).setText(String.format(getString(R.string.popular_searches), mBrandString));
            findViewById(R.id.brand_details_suggestions_layout).setVisibility(View.VISIBLE);
            List<Suggestions.Suggestion> suggestions = result.getSuggestions();
            ViewGroup listLayout = (ViewGroup) findViewById(R.id.brand_details_suggestions_list);

            // Stops at MAX_SUGGESTIONS, so with 8 suggestions only indices 0 to 4 get rows.
            for (int i = 0; i < suggestions.size() && i < MAX_SUGGESTIONS; i++) {
                View row = LayoutInflater.from(this).inflate(R.layout.brand_search_suggestion_row, listLayout, false);
                listLayout.addView(row);
                final int position = i;
                Suggestions.Suggestion sug = suggestions.get(i);
                TextView string = (TextView) row.findViewById(R.id.brand_search_suggestion);
                // The text gets two leading spaces for display only. The tag holds the bare
                // keywords, and the click handler reads the tag, so the new search gets the
                // keywords without the padding.
                string.setText("  " + sug.getKeywords());
                row.setTag(sug.getKeywords());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View a_v) {
                        MManager.incrementCount("ClickCountPopularSearch");
                        // false marks a suggestion click, while product result clicks below pass
                        // true. The row position goes with it.
                        RefMarker.logRefMarkerForBrand(false, position);
                        Intent intent = new Intent(BrandDetailsActivity.this, NewSearchActivity.class);
                        intent.putExtra("intent_extra_search_terms", (String)a_v.getTag());
                        // These keys are string literals. The filter key has the same value as
                        // this class's INTENT_EXTRA_BRAND_FILTER.
                        intent.putExtra("intent_extra_brand_filter", mBrandFilter);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Amazon Product Search SDK delegates
    // ------------------------------------------------------------------------------------
    private void onNoResultsFound() {
        findViewById(R.id.no_products_found).setVisibility(View.VISIBLE);
        stopProgress();
    }

    @Override
    public void onSearchReady(final PISASearchResponse response) {
        // A null response is handled the same way as an empty one that has no fallback left.
        if (response == null) {
            onNoResultsFound();
            return;
        }
        if (response.getResult() == null || response.getResult().isEmpty()) {
            // The replacement lookup is built without the filter argument, and progress is not
            // stopped, so the spinner keeps running until the keyword search answers.
            if (mLookup.hasBrandFilter()) {
                FlowLog.i(TAG, "No brand search results with filter " + (mBrandFilter == null ? " null" : mBrandFilter) + " , doing keyword search instead");
                mLookup = new FlowSearchLookup(this, this, mBrandString, null, false);
                mLookup.getFirstPage();
                MManager.incrementCount("BrandSearchEmptyCount");
            } else {
                onNoResultsFound();
            }
            return;
        }
        // Progress stops here only once there are results to show.
        stopProgress();
        int imageDimension = Math.max(getResources().getDimensionPixelSize(R.dimen.product_list_image_width),
                                      getResources().getDimensionPixelSize(R.dimen.product_list_image_height));
        ViewGroup parentLayout = (ViewGroup) findViewById(R.id.activity_brand_details_layout);
        // Adds at most MAX_SEARCH_RESULTS_COUNT rows, each with a divider after it, so 2 results
        // give 2 rows and 2 dividers and 10 results give 3 of each.
        for (int i = 0; i < MAX_SEARCH_RESULTS_COUNT && i < response.getResult().size(); i++) {
            View v = ProductSearchAdapter.getView(null, parentLayout, response.getResult().get(i), imageDimension);
            parentLayout.addView(v);
            // The index is copied into a final local so the click handler can read the matching
            // entry again from the response.
            final int index = i;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BasicProductInfo info = response.getResult().get(index);
                    if(info != null) {
                        MManager.incrementCount("ClickCountDetailpage");
                        RefMarker.logRefMarkerForBrand(true, index);
                        AmazonProductDetailsUtil.openAmazonProductDetailsWebPage(BrandDetailsActivity.this, info.getAsin());
                    }
                }
            });
            View divider = LayoutInflater.from(this).inflate(R.layout.horizontal_separator, parentLayout, false);
            parentLayout.addView(divider);
        }
        // The footer appears only when the available count is above the three rows shown. With 40
        // it shows the show-all text formatted with 40 and opens the full search.
        if (response.getAvailableCount() > MAX_SEARCH_RESULTS_COUNT) {
            View footer = LayoutInflater.from(this).inflate(R.layout.show_all_results_row, parentLayout, false);
            footer.setVisibility(View.VISIBLE);
            footer.setOnClickListener(new LinkToSearchActivity());
            TextView tv = (TextView) footer.findViewById(R.id.show_all_results_string);
            tv.setText(String.format(getString(R.string.show_all_results_count), Integer.valueOf(response.getAvailableCount())));
            parentLayout.addView(footer);
        }
    }


    // Link to "Search Amazon" screen OnClickListener
    private class LinkToSearchActivity implements View.OnClickListener {
        LinkToSearchActivity() {
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(BrandDetailsActivity.this, NewSearchActivity.class);
            intent.putExtra("intent_extra_search_terms", mBrandString);
            intent.putExtra("intent_extra_brand_filter", mBrandFilter);
            startActivity(intent);
        }
    }
}
