/*
 * Runs a text search screen whose search bar sits in the action bar as an autocomplete field,
 * offering recent searches when the query is empty and fetched suggestions otherwise. Submitting a
 * query or picking a suggestion goes through startNewSearch into startLoad, which swaps in a
 * results fragment. Result fragments report back through SearchResultsListener, and the
 * refinements fragment reports back through OnRefinementSelectedListener. The query, browse node,
 * brand filter and Prime flag live in fields that every path reads and writes. Because the search
 * view only exists once onCreateOptionsMenu has run, code reachable earlier checks it for null.
 */
package com.a9.flow.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.fragments.SearchResultsFragment;
import com.a9.flow.fragments.SmartRefinementFragment;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.search.FlowSearchSuggestionsController;
import com.a9.flow.util.TextSearchUtil;
import com.a9.pisa.search.PISASearchRefinementValue;
import com.a9.pisa.search.PISASearchResponse;
import com.a9.pisa.search.models.Suggestions;
import com.a9.pisa.subscriber.PISAResultSubscriber;

import java.util.ArrayList;

/**
 * Manages the list of search results and the autocompletion suggestions as the user types into the search bar
 */

public class NewSearchActivity extends FlowBaseActivity implements SearchResultsFragment.SearchResultsListener,
        SmartRefinementFragment.OnRefinementSelectedListener {

    /**
     * Intent extra keys read in onCreate: the search terms, an optional browse node id with its
     * breadcrumb name, and an optional brand filter.
     */
    public final static String INTENT_EXTRA_SEARCH_TERMS = "intent_extra_search_terms";
    public final static String INTENT_EXTRA_REFINEMENT_NODE_ID = "intent_extra_refinement_node_id";
    public final static String INTENT_EXTRA_REFINEMENT_BREADRCUMB_NAME = "intent_extra_refinement_breadcrumb_name";
    public final static String INTENT_EXTRA_REFINEMENT_BRAND_FILTER = "intent_extra_brand_filter";

    protected static final String TAG = NewSearchActivity.class.getSimpleName();

    /**
     * The current query, shared by the text watcher, the suggestions callback, the menu setup and
     * startLoad; null or empty means there is no query yet.
     */
    private String mSearchTerms = null;
    private String mBrandFilter = null;
    /**
     * The browse node filter comes from the intent or from a chosen refinement, and startNewSearch
     * clears it.
     */
    private PISASearchRefinementValue mBrowseNode = null;
    /**
     * Set by onPrimeToggle and reset to false on each new search, so it only survives refinement
     * reloads.
     */
    private boolean mIsPrimeOnly = false;
    private AutoCompleteTextView mSearchView;
    private TextSearchUtil.AutoCompleteArrayAdapter mAutoCompleteArrayAdapter;
    private FlowSearchSuggestionsController mSearchSuggestionsController;
    private SmartRefinementFragment mRefinementsFragment;
    private MenuItem mSearchMenuItem;

    /**
     * Stores the most recent search result.
     */
    private PISASearchResponse mSearchResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_search);

        Bundle extras = getIntent().getExtras();
        mSearchTerms = (extras == null) ? null : extras.getString(INTENT_EXTRA_SEARCH_TERMS);

        // Apply optional filters
        if (extras != null) {
            String refinementNodeId = extras.getString(INTENT_EXTRA_REFINEMENT_NODE_ID);
            if (refinementNodeId != null) {
                // The node id and name from the intent become a refinement value under the "node"
                // refinement id, and the results fragment receives it as its browse node.
                mBrowseNode = new PISASearchRefinementValue();
                mBrowseNode.setRefinementId("node");
                mBrowseNode.setId(refinementNodeId);
                mBrowseNode.setName(extras.getString(INTENT_EXTRA_REFINEMENT_BREADRCUMB_NAME));
            }

            mBrandFilter = extras.getString(INTENT_EXTRA_REFINEMENT_BRAND_FILTER);
        }

        // The subscriber receives suggestions for the query sent from the text watcher.
        mSearchSuggestionsController = new FlowSearchSuggestionsController(this, new PISAResultSubscriber<Suggestions>() {
            @Override
            public void onError(Exception a_ex) {
                FlowLog.e(TAG, a_ex.toString());
            }

            @Override
            public void onCompleted(Suggestions a_result) {
                // The query may have been cleared while the request was in flight, so recent
                // searches are shown instead of stale suggestions.
                if (mSearchTerms == null || mSearchTerms.isEmpty()) {

                    // Show recent searches when there's no search query in the search bar
                    mAutoCompleteArrayAdapter.addAllRecentSearches(NewSearchActivity.this);
                } else {
                    // The adapter is reset for the current terms before each suggestion is added
                    // as a WEB-type entry, and it is notified once at the end.
                    mAutoCompleteArrayAdapter.clear(NewSearchActivity.this, mSearchTerms);

                    if (a_result != null && a_result.getSuggestions() != null) {
                        for (Suggestions.Suggestion s : a_result.getSuggestions()) {
                            mAutoCompleteArrayAdapter.add(new TextSearchUtil.SearchSuggestion(s.getKeywords(), TextSearchUtil.SearchSuggestionType.WEB));
                        }
                    }
                    mAutoCompleteArrayAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // With no stored response yet, a query from the intent starts loading right away, and an
        // empty query just raises the keyboard.
        if (mSearchResponse == null) {
            if (mSearchTerms == null || mSearchTerms.isEmpty()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } else {
                startLoad(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.action_search:
                // Expand search view and give it focus when user clicks on the 'Search' item in the overflow menu
                focusEditor();
                done = true;
                break;
            default:
                done = super.onOptionsItemSelected(item);
        }
        return done;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        // The search view is created here and not in onCreate, so the adapter and listeners below
        // only exist once the menu is built.
        mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (AutoCompleteTextView) MenuItemCompat.getActionView(mSearchMenuItem);

        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard();
                } else {
                    // Show recent searches
                    if (mSearchTerms == null || mSearchTerms.isEmpty()) {
                        mAutoCompleteArrayAdapter.addAllRecentSearches(NewSearchActivity.this);
                    }
                }
            }
        });

        // Any editor action, such as the keyboard's search key, starts a fresh search with the
        // typed terms.
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                startNewSearch();

                return true;
            }
        });

        mAutoCompleteArrayAdapter = new TextSearchUtil.AutoCompleteArrayAdapter(this, R.layout.search_autocomplete_row,
                new ArrayList<TextSearchUtil.SearchSuggestion>());
        mSearchView.setAdapter(mAutoCompleteArrayAdapter);

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();

                // Debounce: only process significant changes
                if (!text.equals(mSearchTerms)) {
                    mSearchTerms = text;
                    if (mSearchTerms.isEmpty()) {
                        mAutoCompleteArrayAdapter.addAllRecentSearches(NewSearchActivity.this);
                    } else {
                        mSearchSuggestionsController.getSearchSuggestions(mSearchTerms);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A CLEAR_RECENT row wipes the saved history through the adapter. Any other row
                // becomes the query and starts a new search.
                TextSearchUtil.SearchSuggestion item = mAutoCompleteArrayAdapter.getItem(position);

                if (item.type == TextSearchUtil.SearchSuggestionType.CLEAR_RECENT) {
                    TextSearchUtil.clearRecentSearch(NewSearchActivity.this, mAutoCompleteArrayAdapter);
                } else {
                    String selectedText = mAutoCompleteArrayAdapter.getItem(position).suggestion;
                    mSearchTerms = selectedText;
                    startNewSearch();
                }
            }
        });

        // The field is filled with the query from the intent and expanded. It is collapsed again
        // right away when a query exists, so results show without the keyboard, and it is focused
        // for typing when the query is empty.
        mSearchView.setText(mSearchTerms);
        MenuItemCompat.expandActionView(mSearchMenuItem);

        if (mSearchTerms != null && !mSearchTerms.isEmpty()) {
            mSearchMenuItem.collapseActionView();
        } else {
            focusEditor();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSearchRequested() {
        // Typing from the system search key is routed into the inline field by filling it with
        // recent searches.
        mAutoCompleteArrayAdapter.addAllRecentSearches(this);

        return true; // true to cancel the search dialog and leave the custom search route open
    }

    /**
     * We can come here from an original user initiated search, or when they change a refinement
     *
     * @param isNewSearch - clear any current refinements and back stack changes if this is a new user-initiated search
     */

    protected void startLoad(boolean isNewSearch) {
        // Called from onStart before the menu may exist, so the search view and menu item are
        // null-checked here.
        hideSoftKeyboard();
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }

        // The title is set before the empty check, so an empty or null query also replaces the
        // title.
        setTitle(mSearchTerms);

        if (mSearchTerms != null && !mSearchTerms.isEmpty()) {
            if (mSearchMenuItem != null) {
                mSearchMenuItem.collapseActionView();
            }

            // Clear refinement filters
            if (isNewSearch && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if (!getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                    FlowLog.e(TAG, "Clear backstack failed.");
                }
            }

            // Clear prime switch
            if (isNewSearch) {
                mIsPrimeOnly = false;
            }

            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            SearchResultsFragment newFragment = new SearchResultsFragment();
            newFragment.setSearchParams(mSearchTerms, mBrowseNode, mBrandFilter, mIsPrimeOnly);

            // A new search replaces the results without a back stack entry. A refinement reload
            // adds one, so Back returns to the unrefined results.
            fragTransaction.replace(R.id.activity_new_search, newFragment, SearchResultsFragment.TAG);
            if (!isNewSearch)
                fragTransaction.addToBackStack(SearchResultsFragment.TAG);
            fragTransaction.commit();

            MManager.addString("TextSearchString", mSearchTerms);

            // Populate the refinements fragment, which will be displayed on demand
            if (mBrowseNode == null) {
                mRefinementsFragment = new SmartRefinementFragment();
                mRefinementsFragment.doRefinementsLookup(this, mSearchTerms);
            }
        }
    }

    /**
     * Clearing the node and brand filters first means a user-typed query is never narrowed by
     * filters from the intent or an earlier refinement.
     */
    private void startNewSearch() {
        mBrowseNode = null;
        mBrandFilter = null;
        startLoad(true);
    }

    private void focusEditor() {
        mSearchView.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void hideSoftKeyboard() {
        if (mSearchView != null) {
            // The keyboard is hidden through the search view's window token, so nothing happens
            // until the menu has created that view.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    /**
     * Interface: SearchResultsListener
     */
    @Override
    public void onShowRefinements(PISASearchRefinementValue currentSelection) {
        // The refinements panel is added over the results instead of replacing them, and it goes
        // on the back stack so Back or a selection can dismiss it.
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        mRefinementsFragment.setCurrentSelection(currentSelection);
        fragTransaction.add(R.id.activity_new_search, mRefinementsFragment, mRefinementsFragment.getClass().getSimpleName());
        fragTransaction.addToBackStack(mRefinementsFragment.getClass().getSimpleName());
        fragTransaction.commit();
    }

    @Override
    public void onPrimeToggle(boolean isPrimeOnly) {
        // Only the stored flag changes here. It takes effect on the next refinement reload,
        // because a new search resets it.
        mIsPrimeOnly = isPrimeOnly;
    }

    @Override
    public void onDropBrandFilter() {
        mBrandFilter = null;
    }

    @Override
    public void onReceivedSearchResponse(PISASearchResponse response) {
        // Storing the response keeps onStart from starting another load and lets the results
        // fragment read it back through getSearchResponse.
        mSearchResponse = response;
    }

    @Override
    public PISASearchResponse getSearchResponse() {
        return mSearchResponse;
    }

    /**
     * Interface: OnRefinementSelectedListener
     */
    @Override
    public void onRefinementSelected(PISASearchRefinementValue refinement) {
        // Popping first removes the refinements panel pushed by onShowRefinements, and then the
        // refined results are loaded with a back stack entry.
        getSupportFragmentManager().popBackStackImmediate();
        mBrowseNode = refinement;
        startLoad(false);
    }
}
