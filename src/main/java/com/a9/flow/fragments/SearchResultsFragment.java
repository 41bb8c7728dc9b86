/*
 * Shows paged product search results and the prime-only filter for the hosting activity, which
 * must implement SearchResultsListener. setSearchParams builds a FlowSearchLookup that reports
 * back to this fragment, and doSearch asks it for the first page. Responses arrive in
 * onSearchReady. A null mSearchAdapter marks the response as a first page, which builds the list;
 * otherwise it is a later page loaded by the adapter while scrolling. An empty first page with a
 * brand filter triggers a retry without the brand. The last first-page response is cached in
 * mResponse so onStart can rebuild the list without searching again.
 */
package com.a9.flow.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.history.RecentSearch;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.metrics.RefMarker;
import com.a9.flow.search.FlowSearchListener;
import com.a9.flow.search.FlowSearchLookup;
import com.a9.flow.search.ProductSearchAdapter;
import com.a9.flow.util.AmazonProductDetailsUtil;
import com.a9.flow.util.ScanType;
import com.a9.flow.widgets.InfiniteAdapter;
import com.a9.flow.widgets.InfiniteListView;
import com.a9.pisa.product.fields.BasicProductInfo;
import com.a9.pisa.search.PISASearchRefinementValue;
import com.a9.pisa.search.PISASearchRequest;
import com.a9.pisa.search.PISASearchResponse;

public class SearchResultsFragment extends Fragment implements FlowSearchListener {

    public static final String TAG = SearchResultsFragment.class.getSimpleName();

    // Interface to the hosting activity
    public interface SearchResultsListener {
        public void onReceivedSearchResponse(PISASearchResponse results);
        public void onPrimeToggle(boolean a_newValue);
        public void onShowRefinements(PISASearchRefinementValue a_currBrowseNode);
        public void onDropBrandFilter();
    }
    
    /**
     * Set in onAttach and cleared in onDetach; the click listeners and onSearchReady call it
     * without a null check.
     */
    private SearchResultsListener mCallback;
    private FlowSearchLookup mLookup;
    /**
     * Last first-page response, replayed by onStart.
     */
    private PISASearchResponse mResponse;
    private InfiniteAdapter<BasicProductInfo> mSearchAdapter = null;
    /**
     * Scroll position captured in onSaveInstanceState and held only in these fields, not the
     * bundle. It is applied whenever a first-page adapter is built.
     */
    private int mListviewPositionIndex = 0;
    private int mListviewPositionFromTop = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);          
        
        // The checked state is restored before the change listener is attached, so restoring it
        // does not start a new search.
        final CheckBox primeCheckBox = (CheckBox) view.findViewById(R.id.primeCheckBox);
        // Restores the checkbox state
        if (mLookup != null && mLookup.getRequest().isPrimeOnly()) {
            primeCheckBox.setButtonDrawable(R.drawable.icn_checkbox_checked);
            primeCheckBox.setChecked(true);
        }
        
        // Initializes the OnCheckedListener for the prime check box
        primeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton a_buttonView, boolean a_isChecked) {
                // Toggling keeps the query, browse node and brand but builds a new lookup with the
                // new prime flag, which also clears the adapter, then searches again.
                mCallback.onPrimeToggle(a_isChecked);
                
                if (a_isChecked) {
                    primeCheckBox.setButtonDrawable(R.drawable.icn_checkbox_checked);
                } else {
                    primeCheckBox.setButtonDrawable(R.drawable.icn_checkbox_unchecked);
                }
                if(mLookup != null) {
                    PISASearchRequest request = mLookup.getRequest();
                    setSearchParams(request.getQuery(), request.getBrowseNode(), request.getBrandFilter(), a_isChecked);
                    doSearch();
                }
            }
        });
        
        // Set onClickListener for the prime filter row.  Allows the row to be clickable to de/select prime filter
        View primeFilterLayout = view.findViewById(R.id.primeFilterLayout);
        primeFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the row click through the checkbox, so the same change listener runs.
                primeCheckBox.performClick();
            }
        });

        // Initializes OnItemClickListener for search results
        InfiniteListView searchResults = (InfiniteListView) view.findViewById(R.id.search_results_listview);
        searchResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View v, int position, long id) {
                // Opens the product details page
                if (mSearchAdapter.getItem(position) != null) {
                    // Metrics
                    MManager.incrementCount("ClickCountDetailpage");
                    RefMarker.logRefMarkerByScanType(ScanType.TEXT_SEARCH);
                    RefMarker.logListClickPosition(position);
                    // Positions whose item is null do nothing; only a real item logs metrics and
                    // opens its detail page by ASIN.
                    AmazonProductDetailsUtil.openAmazonProductDetailsWebPage(getActivity(), mSearchAdapter.getItem(position).getAsin());
                }
            }
        });
               
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try {
            // The rethrown exception keeps the cast failure but names the interface the activity
            // is missing.
            mCallback = (SearchResultsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + SearchResultsListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Either continue with the search or set the adapter again
        if (mResponse != null) {
            // Clearing the adapter makes onSearchReady treat the cached response as a first page
            // and rebuild the list. Without a cached response a search is started, which only logs
            // an error if no lookup was set.
            mSearchAdapter = null;
            onSearchReady(mResponse);
        } else {
            doSearch();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle a_outState) {
        super.onSaveInstanceState(a_outState);
        
        // Save the current position of the search results
        if (getView() != null) {
            InfiniteListView currentListView = (InfiniteListView) getView().findViewById(R.id.search_results_listview);
            if (currentListView != null) {
                mListviewPositionIndex = currentListView.getFirstVisiblePosition();
                View v = currentListView.getChildAt(0);
                mListviewPositionFromTop = (v == null) ? 0 : v.getTop();
            }
        }
    }

    // Reset and set search parameters
    public void setSearchParams(String a_queryString, PISASearchRefinementValue a_browseNode, String a_brandFilter, boolean a_primeOnly) {
        
        // A new lookup replaces the old one and reports to this fragment; the null adapter makes
        // the next response count as a first page.
        mSearchAdapter = null;
        mLookup = new FlowSearchLookup(getActivity(), this, a_queryString, a_browseNode, a_primeOnly, a_brandFilter);
    }
    
    /**
     * Initiates the search for the current refinement/queryString/broadNode
     */
    private void doSearch() {
        // The view may not exist yet, as when a search starts before onCreateView; then only the
        // lookup request is made.
        View v = getView();
        
        // Reset the view to bust out the previous settings if applicable
        if (v != null) {
            v.findViewById(R.id.flow_progress_bar).setVisibility(View.VISIBLE);
            v.findViewById(R.id.search_params_layout).setVisibility(View.GONE);
            v.findViewById(R.id.search_not_found).setVisibility(View.GONE);
            ((InfiniteListView) v.findViewById(R.id.search_results_listview)).setAdapter(null);
        }
        
        // Start searching
        if (mLookup != null) {
            // Cleared again here so a search restarted on the same lookup still rebuilds the list.
            mSearchAdapter = null; // clear out the adapter for new search results
            mLookup.getFirstPage();
            MManager.addString("TextSearchString", mLookup.getRequest().getQuery());
            // Refinement counters are recorded only when a browse node is set. With a node,
            // prime-only and a brand filter, all four counters are incremented.
            if (mLookup.getRequest().getBrowseNode() != null) {
                MManager.incrementCount("TextSearchCountSmartRefinement");
                if (mLookup.getRequest().isPrimeOnly()) {
                    MManager.incrementCount("TextSearchCountSmartRefinementWithPrimeFilter");
                }
                if (mLookup.hasBrandFilter()) {
                    MManager.incrementCount("BrandSearchCountSmartRefinement");
                }
                if (mLookup.hasBrandFilter() && mLookup.getRequest().isPrimeOnly()) {
                    MManager.incrementCount("BrandSearchCountSmartRefinementWithPrimeFilter");
                }
            }
        } else {
            FlowLog.e(TAG, "No lookup set");
        }
    }
    
    @Override
    public void onError(Exception e) {
        // Hides the spinner and parameter row, shows the not-found message and ends the list's
        // loading state.
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.flow_progress_bar).setVisibility(View.GONE);
            view.findViewById(R.id.search_params_layout).setVisibility(View.GONE);
            view.findViewById(R.id.search_not_found).setVisibility(View.VISIBLE);
            ((InfiniteListView) view.findViewById(R.id.search_results_listview)).doneLoading();
        }
    }
    
    @Override
    public void onSearchReady(PISASearchResponse results) {
        // View could be null for a delayed search results
        if (getView() == null) {
            FlowLog.e(TAG, "View is not ready for search results. Shouldn't never happen!");
        } else {
            // For rendering the product info list view
            getView().findViewById(R.id.flow_progress_bar).setVisibility(View.GONE);
            InfiniteListView searchResults = (InfiniteListView) getView().findViewById(R.id.search_results_listview);

            // First time search
            if (mSearchAdapter == null) {
                // Only first-page responses are cached; later pages never replace it.
                mResponse = results;
                
                if (results.getResult() != null && !results.getResult().isEmpty()) {
                    getView().findViewById(R.id.search_not_found).setVisibility(View.GONE);
                    getView().findViewById(R.id.search_params_layout).setVisibility(View.VISIBLE);
                    // The adapter's next-page request goes through the current lookup, whose
                    // answer comes back here and takes the later-page branch below.
                    mSearchAdapter = new ProductSearchAdapter(getActivity(), results.getResult()) {
                        @Override
                        protected void getNextPage() {
                            mLookup.getNextPage();
                        }
                    };
                    searchResults.setAdapter(mSearchAdapter);
                    // Restores the position saved in onSaveInstanceState, or the top (0, 0) if
                    // none was saved.
                    searchResults.setSelectionFromTop(mListviewPositionIndex, mListviewPositionFromTop);
                    
                    // Titlebar, show refinement then init the onClickListener
                    TextView refinementTitle = (TextView) getView().findViewById(R.id.refinement_title);
                    // Shows the browse node's name, or a label joined from two string resources
                    // when no node is set; clicking it asks the host to show refinements for that
                    // node.
                    if (mLookup.getRequest().getBrowseNode() != null) {
                        refinementTitle.setText(mLookup.getRequest().getBrowseNode().getName());
                    } else {
                        refinementTitle.setText(getString(R.string.all_prefix) + " " + getString(R.string.departments));
                    }
                    refinementTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mCallback.onShowRefinements(mLookup.getRequest().getBrowseNode());
                        }
                    });
                                        
                    // Save the current search string
                    RecentSearch.addSearch(mLookup.getRequest().getQuery());           
                    mCallback.onReceivedSearchResponse(results);
                } else {
                    // An empty first page with a brand filter tells the host, then repeats the
                    // search with the same query, node and prime flag but a null brand. That retry
                    // goes through the not-found branch if it is also empty.
                    if (mLookup.hasBrandFilter()) {
                        mCallback.onDropBrandFilter();
                        PISASearchRequest oldReq = mLookup.getRequest();
                        setSearchParams(oldReq.getQuery(), oldReq.getBrowseNode(), null, oldReq.isPrimeOnly());
                        doSearch();                        
                    } else {
                        // Failed to get search result: the message alone, without the loading row
                        searchResults.doneLoading();
                        getView().findViewById(R.id.search_not_found).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.search_params_layout).setVisibility(View.GONE);
                    }
                }
            } else { // loaded first page already
                // A non-empty later page re-enables paging; an empty one marks the list as fully
                // loaded.
                if (results.getResult() != null && !results.getResult().isEmpty()) {
                    FlowLog.i(TAG, "Got " + results.getResult().size() + " new items");
                    searchResults.setIsLoadingMoreItems(false); // finished loading more items
                } else {
                    FlowLog.i(TAG, "Done loading all items");
                    searchResults.doneLoading();
                }
                // Runs in both cases so the list redraws after paging ends as well as after new
                // items.
                mSearchAdapter.notifyDataSetChanged();
            }
        }
    }
}
