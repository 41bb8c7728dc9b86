/*
 * Shows product search results for fixed search terms within one browse node in an infinitely
 * scrolling list, optionally narrowed by a brand filter and a Prime checkbox. Each startLoad
 * builds a fresh FlowSearchLookup from the current fields and drops the adapter. onSearchReady
 * then treats the next response as a first page, which creates the adapter whose paging calls go
 * back to that lookup. Later responses only update the list's loading state and refresh it. The
 * checkbox listener sets mPrimeFilterOn before calling startLoad, because the lookup reads that
 * field when it is built.
 */
package com.a9.flow.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.search.FlowSearchListener;
import com.a9.flow.search.FlowSearchLookup;
import com.a9.flow.search.ProductSearchAdapter;
import com.a9.flow.widgets.InfiniteAdapter;
import com.a9.flow.widgets.InfiniteListView;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.search.PISASearchRefinementValue;
import com.a9.pisa.search.PISASearchResponse;

public class RefinementSearchActivity extends FlowAsyncLoadActivity implements FlowSearchListener {
    private static final String TAG = RefinementSearchActivity.class.getSimpleName();

    public static final String INTENT_EXTRA_REFINEMENT_ID = "intent_extra_refinement_id";
    public static final String INTENT_EXTRA_REFINEMENT_NAME = "intent_extra_refinement_name";
    public static final String INTENT_EXTRA_SEARCH_TERMS = "intent_extra_search_terms";
    public static final String INTENT_EXTRA_BRAND_FILTER = "intent_extra_brand_filter";

    /**
     * Refinement id given to the browse-node refinement built in onCreate.
     */
    private static final String NODE = "node";

    private String mSearchTerms;
    private InfiniteListView mListview;

    /**
     * Read by startLoad when each lookup is built; only the checkbox listener changes it.
     */
    private boolean mPrimeFilterOn = false;

    private PISASearchRefinementValue mBrowseNode;
    private String mBrandFilter;

    private FlowSearchLookup mLookup;
    /**
     * Null until a non-empty first page arrives; onSearchReady uses null to tell a first page from
     * a later one.
     */
    private InfiniteAdapter<BasicProductInfo> mSearchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refinement_search);
        mListview = (InfiniteListView)findViewById(R.id.search_results_listview);

        Intent intent = getIntent();
        mSearchTerms = intent.getStringExtra(INTENT_EXTRA_SEARCH_TERMS);
        if (mSearchTerms == null) {
            FlowLog.e(TAG, "Null search terms passed to activity!");
        }

        // The id and name extras may be absent. A null id makes startLoad search without any node,
        // while a null name is only logged.
        mBrowseNode = new PISASearchRefinementValue();
        mBrowseNode.setRefinementId(NODE);
        mBrowseNode.setId(intent.getStringExtra(INTENT_EXTRA_REFINEMENT_ID));
        mBrowseNode.setName(intent.getStringExtra(INTENT_EXTRA_REFINEMENT_NAME));
        if (mBrowseNode.getName() == null) {
            FlowLog.e(TAG, "Null refinement name passed to activity!");
        }
        mBrandFilter = intent.getStringExtra(INTENT_EXTRA_BRAND_FILTER);

        findViewById(R.id.refinement_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final CheckBox primeCheckBox = (CheckBox)findViewById(R.id.primeCheckBox);
        primeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    buttonView.setButtonDrawable(R.drawable.icn_checkbox_checked);
                    mPrimeFilterOn = true;
                } else {
                    buttonView.setButtonDrawable(R.drawable.icn_checkbox_unchecked);
                    mPrimeFilterOn = false;
                }

                // Restarts the search from the first page so the new filter applies; the list is
                // rebuilt when that first page arrives.
                startLoad();
            }
        });

        startLoad();
    }

    @Override
    protected void startLoad() {
        setTitle(mSearchTerms);
        // With the adapter cleared, the next onSearchReady call treats its response as a first
        // page.
        mSearchAdapter = null;

        // Only a node that has an id is sent; passing null searches the terms without the category
        // refinement.
        mLookup = new FlowSearchLookup(this, this, mSearchTerms,
                mBrowseNode.getId() != null ? mBrowseNode : null, mPrimeFilterOn, mBrandFilter);
        mLookup.getFirstPage();
        super.startLoad();
    }

    @Override
    public void onSearchReady(PISASearchResponse results) {
        stopProgress();
        if (mSearchAdapter == null) {
            // An empty first page shows the not-found view alone and leaves the adapter null.
            if (results.getResult() == null || results.getResult().isEmpty()) {
                findViewById(R.id.search_not_found).setVisibility(View.VISIBLE);
                mListview.setVisibility(View.GONE);
            } else {
                findViewById(R.id.search_not_found).setVisibility(View.GONE);
                mListview.setVisibility(View.VISIBLE);
                TextView titleTv = (TextView)findViewById(R.id.refinement_title);
                titleTv.setText(mBrowseNode.getName());
                titleTv.setVisibility(View.VISIBLE);

                // getNextPage reads the mLookup field at call time, so paging always goes to the
                // lookup made by the latest startLoad.
                mSearchAdapter = new ProductSearchAdapter(this, results.getResult()) {
                    @Override
                    protected void getNextPage() {
                        mLookup.getNextPage();
                    }
                };
                mListview.setAdapter(mSearchAdapter);
            }
        } else {
            // A later empty page marks the end with doneLoading; a non-empty one clears the
            // loading-more flag so the list can ask again.
            if (results.getResult() == null || results.getResult().isEmpty()) {
                FlowLog.i(TAG, "Done loading all items");
                mListview.doneLoading();
            } else {
                FlowLog.i(TAG, "Got " + results.getResult().size() + " new items");
                mListview.setIsLoadingMoreItems(false);
            }

            mSearchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(Exception e) {
        handleError();
        FlowLog.e(TAG, e.toString());
    }
}
