/*
 * Builds a search popup that shows either a checklist of scanned text tokens or, when there are
 * none, a list of recent searches and live suggestions, and keeps the query field in step with the
 * checklist. Checking a row inserts its text at the cursor and unchecking removes it, while typing
 * rechecks rows by whole-word matching in updateList. m_lastText mirrors the field and is set
 * before each programmatic setText, so onTextChanged ignores those edits. Index 0 of m_ocrResults
 * is a placeholder drawn as the clear header, so the loops in updateList, getOCRTextResults and
 * the search methods start at 1. Searches, web searches and copies run from the actions dialog and
 * record per-type metrics, and popDown hands the remaining tokens back to the manager.
 */
package com.a9.flow.popups;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.dialog.DialogBase;
import com.a9.flow.dialog.DialogList;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.ocrbar.OCRTextResult;
import com.a9.flow.search.FlowSearchSuggestionsController;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.TextSearchUtil;
import com.a9.pisa.search.models.Suggestions;
import com.a9.pisa.subscriber.PISAResultSubscriber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

    /**
     * Popup search box that lets the user edit a search query and presents a choice of which OCR input tokens to include
     * It may optionally be given a collection of OCR tokens to include by default.
     * These input tokens may or may not match what shows up in the final query string, so it is a separate data structure.
     */
    public class OCRChooserSearchPopup extends SearchPopupBase implements AdapterView.OnItemClickListener {

        private static final String TAG = "OCRChooserSearchPopup";

        /**
         * Holds either the ChooserAdapter for the checklist or the autocomplete adapter for
         * suggestions, whichever configFor method ran last; onTextChanged casts it to the
         * autocomplete type only when the checklist is hidden.
         */
        protected ArrayAdapter<?> m_adapter;
        /**
         * When non-empty, index 0 is the placeholder for the clear header and real tokens follow;
         * when empty the popup is in suggestions mode. ChooserAdapter shares this same list
         * object.
         */
        protected ArrayList<OCRResult> m_ocrResults = new ArrayList<OCRResult>(); // all OCR strings to show
        /**
         * Null until configForSearchSuggestions creates it; its results arrive through the
         * subscriber set up there.
         */
        private FlowSearchSuggestionsController m_searchSuggestionsController = null;
        private boolean m_showWebSearch = false;
        /**
         * Action labels in dialog order; showMoreActions turns a clicked position into an action
         * by this order, so the labels and the switch cases must change together.
         */
        private String[] m_availableActions;

        /**
         * Constructor fills in text window with strings selected from choice list
         *
         * @param a_manager          Top-level popup manager
         * @param a_ocrResults       List of OCR tokens for user to choose from
         */
        public OCRChooserSearchPopup(PopupManager a_manager, Collection<OCRTextResult> a_ocrResults, boolean a_showWebSearch) {

            super(a_manager);
            // Starts empty so addText, which splices tokens into m_lastText, has a string to
            // index.
            m_lastText = "";
            m_showWebSearch = a_showWebSearch;

            Resources r = m_manager.getActivity().getResources();

            // With web search the order is search, web search, copy; without it, search then copy.
            if (a_showWebSearch) {

                m_availableActions = new String[]{
                        r.getString(R.string.button_search_amazon),
                        r.getString(R.string.zxing_button_web_search),
                        r.getString(R.string.zxing_button_copy)
                };

            } else {

                m_availableActions = new String[]{
                        r.getString(R.string.button_search_amazon),
                        r.getString(R.string.zxing_button_copy)
                };

            }

            // A null collection leaves the list empty, and so does an empty one, because the
            // checks and the placeholder are only added when there is at least one token; fillView
            // then falls back to suggestions.
            if (a_ocrResults == null) {
                m_ocrResults = new ArrayList<OCRResult>();

            } else {
                addResults(a_ocrResults);
                // The first two tokens start checked before the placeholder shifts them to indices
                // 1 and 2; for example tokens Acme, Widget, Blue become placeholder, Acme checked,
                // Widget checked, Blue.
                if (m_ocrResults.size() > 0) {
                    m_ocrResults.get(0).m_isChecked = true;

                    if (m_ocrResults.size() > 1) {
                        m_ocrResults.get(1).m_isChecked = true;
                    }

                    addDummyResult(); // spoof for Remove All Text header
                }
            }
        }

        /**
         * The first token in the list is used to hold the "Clear Scanned Text" item
         * but this implementation is tricky so it is hidden away in a dummy OCRResult object.
         */
        private void addDummyResult() {
            // Null text and type with checked false: the row is never checked, so
            // configForOcrResults never passes its null text to addText.
            m_ocrResults.add(0, new OCRResult(null, null, false));
        }

        public void activate() {
            m_manager.setActive(this);
            lock();
        }

        /**
         * Creates the ViewCache on first use and stores it as a tag on the popup's view under
         * search_popup_tag, so the view lookups and the clear header inflation happen once per
         * view.
         */
        private ViewCache getViewCache() {
            View view = getView();
            ViewCache viewCache = (ViewCache) view.getTag(R.id.search_popup_tag);

            if (viewCache == null) {
                viewCache = new ViewCache();
                view.setTag(R.id.search_popup_tag, viewCache);
            }

            return viewCache;
        }

        @Override
        protected void fillView() {

            ViewCache viewCache = getViewCache();

            // don't update suggestions while initially changing text
            viewCache.text.removeTextChangedListener(this);

            // Clearing both the field and m_lastText keeps them equal, which addText needs because
            // it indexes m_lastText with the field's cursor.
            viewCache.text.setText("");
            m_lastText = "";

            // An empty m_ocrResults, whether from the constructor or after Clear Scanned Text,
            // selects suggestions mode; otherwise the checklist is shown.
            if (m_ocrResults.size() <= 0) {
                configForSearchSuggestions();

                // use the suggestions height when there are no OCR results
                ViewGroup.LayoutParams p = viewCache.main.getLayoutParams();
                // getDimension returns float pixels and the cast truncates them, while the
                // checklist height uses getDimensionPixelSize.
                p.height = (int) m_manager.getActivity().getResources().getDimension(R.dimen.suggestions_height);
                viewCache.main.setLayoutParams(p);
                schedSoftKeyboard();
            } else {
                configForOcrResults();
            }

            viewCache.text.setOnEditorActionListener(this);
            viewCache.text.requestFocus();

            viewCache.searchBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showSearchResults();
                }
            });

            viewCache.moreBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMoreActions();
                }
            });

            viewCache.main.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideSoftKeyboard();
                }
            });

            // Attached last so the programmatic text set during setup, including the tokens
            // inserted by configForOcrResults, does not reach onTextChanged.
            viewCache.text.addTextChangedListener(this);
        }

        private void configForOcrResults() {
            ViewCache viewCache = getViewCache();
            ViewGroup.LayoutParams p = viewCache.main.getLayoutParams();
            // The checklist uses its own fixed height, set before the lists are switched.
            p.height = m_manager.getActivity().getResources().getDimensionPixelSize(R.dimen.chooser_height);
            viewCache.main.setLayoutParams(p);
            viewCache.ocrResults.setVisibility(View.VISIBLE);
            viewCache.suggestions.setVisibility(View.GONE);

            // flag initial checked items
            for (OCRResult r : m_ocrResults) {
                if (r.m_isChecked) {
                    addText(r.m_ocrResult);
                }
            }

            viewCache.ocrResults.setOnItemClickListener(this);
            // The adapter wraps m_ocrResults itself, so toggled m_isChecked values appear once the
            // list is bound again.
            m_adapter = new ChooserAdapter(m_ocrResults);
            viewCache.ocrResults.setAdapter(m_adapter);
        }

        private void configForSearchSuggestions() {
            ViewCache viewCache = getViewCache();
            viewCache.ocrResults.setVisibility(View.GONE);
            viewCache.suggestions.setVisibility(View.VISIBLE);
            // Detaching the watcher keeps it from running while the adapter is swapped; it is
            // attached again at the end of this method.
            viewCache.text.removeTextChangedListener(this);

            // Starts with an empty list; rows come from recent searches or from the suggestions
            // subscriber below.
            TextSearchUtil.AutoCompleteArrayAdapter autocompleteAdapter = new TextSearchUtil.AutoCompleteArrayAdapter(m_manager.getActivity(),
                    R.layout.search_autocomplete_row, new ArrayList<TextSearchUtil.SearchSuggestion>());
            m_adapter = autocompleteAdapter;
            viewCache.suggestions.setAdapter(m_adapter);

            viewCache.suggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> list, View v, int position, long id) {
                    TextSearchUtil.AutoCompleteArrayAdapter autocompleteAdapter = (TextSearchUtil.AutoCompleteArrayAdapter)viewCache.suggestions.getAdapter();
                    TextSearchUtil.SearchSuggestion item = autocompleteAdapter.getItem(position);
                    // A CLEAR_RECENT row wipes stored recent searches and empties the list; any
                    // other row becomes the query and runs the search at once.
                    if (item.type == TextSearchUtil.SearchSuggestionType.CLEAR_RECENT) {
                        TextSearchUtil.clearRecentSearch(OCRChooserSearchPopup.this.m_manager.getActivity(), autocompleteAdapter);
                        autocompleteAdapter.clear();
                        autocompleteAdapter.notifyDataSetChanged();
                    } else {
                        String text = item.suggestion;
                        // m_lastText is set before setText so onTextChanged sees no change and
                        // does not request suggestions for the chosen text.
                        OCRChooserSearchPopup.this.m_lastText = text;
                        viewCache.text.setText(text);
                        OCRChooserSearchPopup.this.showSearchResults();
                    }
                }
            });

            // Each completed request fills the adapter based on the current m_lastText, not the
            // text it was made for: if the field was emptied meanwhile, recent searches are shown
            // instead of the results.
            m_searchSuggestionsController = new FlowSearchSuggestionsController(m_view.getContext(), new PISAResultSubscriber<Suggestions>() {

                @Override
                public void onError(Exception a_e) {
                    FlowLog.e(TAG, a_e.toString());
                }

                @Override
                public void onCompleted(Suggestions suggestions) {
                    // The adapter is read back from the suggestions list when the result arrives,
                    // so it is whichever adapter that list holds at that moment.
                    TextSearchUtil.AutoCompleteArrayAdapter autocompleteAdapter = (TextSearchUtil.AutoCompleteArrayAdapter)viewCache.suggestions.getAdapter();
                    if (OCRChooserSearchPopup.this.m_lastText.isEmpty()) {
                        autocompleteAdapter.addAllRecentSearches(OCRChooserSearchPopup.this.m_manager.getActivity());
                    } else {
                        autocompleteAdapter.clear(OCRChooserSearchPopup.this.m_manager.getActivity(), OCRChooserSearchPopup.this.m_lastText);
                        for (Suggestions.Suggestion s : suggestions.getSuggestions()) {
                            autocompleteAdapter.add(new TextSearchUtil.SearchSuggestion(s.getKeywords(), TextSearchUtil.SearchSuggestionType.WEB));
                        }
                        autocompleteAdapter.notifyDataSetChanged();
                    }
                }

            });

            // Seeds the list: recent searches for an empty query, otherwise a suggestion request
            // for the current text, as happens after Clear Scanned Text leaves the query in the
            // field.
            if (m_lastText.isEmpty()) {
                autocompleteAdapter.addAllRecentSearches(m_manager.getActivity());
            } else {
                m_searchSuggestionsController.getSearchSuggestions(m_lastText);
            }

            viewCache.text.addTextChangedListener(this);
        }

        @Override
        protected EditText getTextView() {
            return getViewCache().text;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            // Programmatic edits set m_lastText before setText, so they match here and stop; only
            // user typing goes on.
            if (!text.equals(m_lastText)) {
                m_lastText = text;
                // The visible list decides the mode: in checklist mode the checkboxes are
                // recomputed from the new text, otherwise suggestions are refreshed, with recent
                // searches for an empty field.
                if (getViewCache().ocrResults.getVisibility() == View.VISIBLE) {
                    updateList();
                } else {
                    if (m_lastText.isEmpty()) {
                        TextSearchUtil.AutoCompleteArrayAdapter adapter = (TextSearchUtil.AutoCompleteArrayAdapter)m_adapter;
                        adapter.addAllRecentSearches(m_manager.getActivity());
                    } else {
                        m_searchSuggestionsController.getSearchSuggestions(m_lastText);
                    }
                }
            }
        }

        @Override
        protected int getLayoutResourceId() {
            return R.layout.popup_search_ocr_chooser;
        }

        /**
         * Static copy of getLayoutResourceId for callers without an instance; both must return the
         * same layout.
         */
        public static int s_getLayoutResourceId() {
            return R.layout.popup_search_ocr_chooser;
        }

        /**
         * Every token still in the list is handed back before the base class closes the popup,
         * checked or not; deleted rows, and all rows after Clear Scanned Text, are not returned.
         */
        @Override
        public void popDown(boolean fast) {

            // Put OCR keywords used past this point back on the stack for further processing
            m_manager.putBackKeywords(getOCRTextResults());

            super.popDown(fast);
        }

        /**
         * Check or uncheck an OCR result row and add or remove from the Search TextView
         */
        @Override
        public void onItemClick(AdapterView<?> list, View v, int pos, long id) {

            ViewCache viewCache = getViewCache();

            // first row always operates as "clear all items"
            if (pos == 0) {

                // Clearing empties m_ocrResults, placeholder included, so later loops see no
                // tokens and getOCRTextResults returns nothing; the query text itself stays in the
                // field.
                MManager.incrementCount("ClickCountClearScannedText");
                m_ocrResults.clear();
                configForSearchSuggestions();

            } else {

                // Toggles the row and mirrors the change in the query: checking inserts the token
                // at the cursor, unchecking removes its whole-word occurrences.
                OCRResult r = m_ocrResults.get(pos);
                r.m_isChecked = !r.m_isChecked;

                if (r.m_isChecked) {
                    addText(r.m_ocrResult);
                } else {
                    removeText(r.m_ocrResult);
                }
            }

            // Setting the adapter again redraws every checkbox; the first visible position is
            // saved and restored so the list does not jump to the top.
            int viewPosition = viewCache.ocrResults.getFirstVisiblePosition();
            viewCache.ocrResults.setAdapter(m_adapter);
            viewCache.ocrResults.setSelection(viewPosition);
        }

        /**
         * Insert a given string into the search field at the cursor
         */
        protected void addText(String a_ocrResult) {

            // Relies on the field text equalling m_lastText so the cursor indexes into it. The
            // token plus one space goes in at the cursor and the cursor lands after that space:
            // 'red shoe' with cursor 4 and token big becomes 'red big shoe' with cursor 8.
            int cursorPos = getViewCache().text.getSelectionEnd();

            // split text into pieces at the cursor
            String s = m_lastText.substring(0, cursorPos);
            s += a_ocrResult + " ";
            if (cursorPos < m_lastText.length()) {
                s += m_lastText.substring(cursorPos, m_lastText.length());
            }

            m_lastText = s;
            getViewCache().text.setText(m_lastText);
            getViewCache().text.setSelection(a_ocrResult.length() + cursorPos + 1, a_ocrResult.length() + cursorPos + 1);
        }

        protected void removeText(String a_ocrResult) {

            // Length and cursor are recorded so the cursor can be moved back by the number of
            // characters removed.
            int sizeBefore = m_lastText.length();
            int cursorBefore = getViewCache().text.getSelectionEnd();
            // Quoting makes regex characters in the token, such as a dot or plus sign, match
            // literally.
            String regxSafeOcrResult = Pattern.quote(a_ocrResult);

            // Every whole-word occurrence followed by a space is removed, then one left at the very
            // end. For example, "red shoe cup" without "cup" becomes "red shoe ", and sizeDiff is 3;
            // "teacup cup " without "cup" keeps "teacup ".
            m_lastText = m_lastText.replaceAll("(?<!\\S)" + regxSafeOcrResult + " ", "");
            m_lastText = m_lastText.replaceAll("(?<!\\S)" + regxSafeOcrResult + "$", "");
            getViewCache().text.setText(m_lastText);
            // For example 'Acme Widget ' with the cursor at 12, removing Acme gives 'Widget ',
            // sizeDiff 5 and a new cursor of 7.
            int sizeDiff = sizeBefore - m_lastText.length();
            // text removed after the cursor can push the position below zero
            int newCursor = Math.max(0, cursorBefore - sizeDiff);
            getViewCache().text.setSelection(newCursor, newCursor);
        }

        /**
         * Create the list of result items, each with true or false to indicate checked
         */
        protected void addResults(Collection<OCRTextResult> a_ocrResults) {

            // Appends after anything already in the list, each row unchecked; null or empty input
            // adds nothing.
            if (a_ocrResults != null && a_ocrResults.size() > 0) {
                for (OCRTextResult s : a_ocrResults) {
                    m_ocrResults.add(new OCRResult(s.getText(), s.getType(), false));
                }
            }
        }

        /**
         * Called whenever the text in the search field changes but not when we change it
         */
        protected void updateList() {

            // A row is checked when every whitespace-separated word of its token appears as a
            // whole word in the text, in any order. Text 'blue acme widget' checks 'acme widget'
            // and 'widget' but not 'widgets'.
            String[] editTokens = m_lastText.split("\\s+");

            // first row is the clear all action
            for (int i = 1; i < m_ocrResults.size(); i++) {

                OCRResult r = m_ocrResults.get(i);

                r.m_isChecked = arrayContainsStringArray(editTokens, r.m_ocrResult.split("\\s+"));
            }

            getViewCache().ocrResults.setAdapter(m_adapter); // force refresh
        }

        /**
         * Returns true only if each check word is found; an empty check array gives true.
         */
        protected boolean arrayContainsStringArray(String[] a_allStrings, String[] a_checkStrings) {

            for (String checkString : a_checkStrings) {
                if (!arrayContainsString(a_allStrings, checkString)) return false;
            }

            return true;
        }

        /**
         * Uses String.equals, so matching is exact and case-sensitive: Acme does not match acme.
         */
        protected boolean arrayContainsString(String[] a_arr, String a_str) {

            for (String s : a_arr) {
                if (s.equals(a_str)) return true;
            }

            return false;
        }

        /**
         * Get the OCR Strings
         */
        public Collection<OCRTextResult> getOCRTextResults() {

            // Rebuilds an OCRTextResult from each row's text and type in list order; checked state
            // is not carried over.
            List<OCRTextResult> putbacks = new ArrayList<OCRTextResult>();

            // first entry is always a dummy
            for (int i = 1; i < m_ocrResults.size(); i++) {

                OCRResult r = m_ocrResults.get(i);

                putbacks.add(OCRTextResult.reconstructOCRTextResult(r.m_ocrResult, r.m_type));
            }

            return putbacks;
        }

        private void performCopyAction() {
            // Metric
            MManager.incrementCount("ClickCountOCRCopyToClipboard");

            // The click is counted even for an empty query; only a non-empty query is copied.
            if (!m_lastText.equals("")) {
                ItemUtil.copyToClipboard(m_lastText, m_manager.getActivity());
            }
        }

        /**
         * Do a generic web search through the system web search intent
         */
        protected void performWebSearch() {

            // Blank or whitespace-only queries do nothing; the query sent is m_lastText untrimmed.
            if (!m_lastText.trim().isEmpty()) {

                boolean usingOCRText = false;

                // Counts each checked token by its type; index 0 is skipped because the
                // placeholder's type is null and a switch on a null enum throws
                // NullPointerException.
                for (int i = 1; i < m_ocrResults.size(); i++) {

                    OCRResult r = m_ocrResults.get(i);
                    if (r.m_isChecked) {
                        usingOCRText = true;
                        incrementSelectionCountWebsearch(r.m_type);
                    }
                }

                // metrics for seeing which OCR strings were used, and the complete query
                if (usingOCRText) {
                    MManager.incrementCount("ClickCountOCRSearchWebSearch");
                    MManager.addString("OCRChooserWebSearchString", m_lastText);
                }

                // The query goes in SearchManager.QUERY for whatever app handles
                // ACTION_WEB_SEARCH, with a new random value in the browser application id extra
                // on each call.
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, m_lastText);
                intent.putExtra("com.android.browser.application_id", "" + (new Random()).nextInt());
                m_manager.getActivity().startActivity(intent);
            }
        }

        @Override
        protected void showSearchResults() {

            // Same checks as performWebSearch but with the Amazon counters; the base class search
            // runs only for a non-blank query.
            if (!m_lastText.trim().isEmpty()) {

                boolean usingOCRText = false;

                for (int i = 1; i < m_ocrResults.size(); i++) {

                    OCRResult r = m_ocrResults.get(i);
                    if (r.m_isChecked) {
                        usingOCRText = true;
                        incrementSelectionCountAmazon(r.m_type);
                    }
                }

                // metrics for seeing which OCR strings were used, and the complete query
                if (usingOCRText) {
                    MManager.incrementCount("ClickCountOCRSearchAmazon");
                    MManager.addString("OCRChooserAmazonSearchString", m_lastText);
                }

                super.showSearchResults();
            }
        }

        protected void showMoreActions() {
            // display a dialog with a menu containing copy, and web search
            String[] dialog_items = new String[m_availableActions.length];
            // The dialog gets its own copy of the labels rather than m_availableActions itself.
            for (int i = 0; i < m_availableActions.length; i++)
                dialog_items[i] = m_availableActions[i];

            DialogList dialog = new DialogList(m_manager.getActivity(), m_manager.getActivity().getString(R.string.text_actions), dialog_items);

            dialog.setDialogListener(new DialogBase.CustomDialogListener() {
                @Override
                public void itemClicked(int position_clicked) {

                    // Positions follow the label order built in the constructor for the same
                    // m_showWebSearch value; a position with no case does nothing.
                    if (OCRChooserSearchPopup.this.m_showWebSearch){

                        switch (position_clicked) {

                            case 0: {
                                showSearchResults();
                                break;
                            }
                            case 1: {
                                performWebSearch();
                                break;
                            }
                            case 2: {
                                performCopyAction();
                                break;
                            }
                        }
                    }

                    else {

                        switch (position_clicked) {

                            case 0: {
                                showSearchResults();
                                break;
                            }

                            case 1: {
                                performCopyAction();
                                break;
                            }
                        }
                    }

                }
            });

            dialog.setDismissOnClickOutside(true);
            dialog.show();
        }

        /**
         * Bumps one counter per token type; other types reach default and are not counted. Must
         * not get null, since a switch on a null enum throws NullPointerException.
         */
        private static void incrementSelectionCountAmazon(OCRTextResult.OCRTextResultType a_type) {

            switch (a_type) {

                case NOUN: {
                    MManager.incrementCount("OCRNounsCountAmazon");
                    break;
                }

                case BRAND: {
                    MManager.incrementCount("OCRBrandsCountAmazon");
                    break;
                }

                case MODELNUM: {
                    MManager.incrementCount("OCRModelnumCountAmazon");
                    break;
                }

                case FREE_TEXT: {
                    MManager.incrementCount("OCRFreeTextCountAmazon");
                    break;
                }

                default: {
                    break;
                }
            }
        }

        /**
         * Web search counterpart of incrementSelectionCountAmazon, with its own counter names and
         * the same rule on null.
         */
        private static void incrementSelectionCountWebsearch(OCRTextResult.OCRTextResultType a_type) {

            switch (a_type) {

                case NOUN: {
                    MManager.incrementCount("OCRNounsCountWebSearch");
                    break;
                }

                case BRAND: {
                    MManager.incrementCount("OCRBrandsCountWebSearch");
                    break;
                }

                case MODELNUM: {
                    MManager.incrementCount("OCRModelnumCountWebSearch");
                    break;
                }

                case FREE_TEXT: {
                    MManager.incrementCount("OCRFreeTextCountWebSearch");
                    break;
                }

                default: {
                    break;
                }
            }
        }

        // format the view for each row
        private class ChooserAdapter extends ArrayAdapter<OCRResult> {

            // list of related items
            private ArrayList<OCRResult> m_ocrStrings;

            // initialize cache
            ChooserAdapter(ArrayList<OCRResult> relatedItems) {

                // Passes the popup's own list to ArrayAdapter and keeps the same reference, so the
                // rows show m_ocrResults as it is at bind time.
                super(m_manager.getActivity(), R.layout.search_ocr_chooser_row, relatedItems);
                m_ocrStrings = relatedItems;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                View row = null;

                // Position 0 always returns the single shared clear header instead of a recycled
                // or inflated row.
                if (position == 0) {

                    row = getViewCache().clearHeader;

                } else {

                    row = convertView;

                    // never reuse the clear header view as a normal row
                    if (row != null && row.getTag() == getViewCache().clearHeader) {
                        row = null;
                    }

                    if (row == null) {
                        LayoutInflater inflater = m_manager.getActivity().getLayoutInflater();
                        row = inflater.inflate(R.layout.search_ocr_chooser_row, parent, false);
                    }

                    // A row tagged with the header view would fail this OCRHolder cast, which is
                    // why the header is dropped above; new rows get a holder on first use.
                    OCRHolder holder = (OCRHolder) row.getTag();

                    if (holder == null) {
                        holder = new OCRHolder(row);
                        row.setTag(holder);
                    }

                    // Row text and checkbox image come from the shared list at this position.
                    final OCRResult ocrResult = m_ocrStrings.get(position);
                    holder.m_ocrTextView.setText(ocrResult.m_ocrResult);

                    if (ocrResult.m_isChecked)
                        holder.m_checkbox.setImageResource(R.drawable.icn_checkbox_checked);
                    else
                        holder.m_checkbox.setImageResource(R.drawable.icn_checkbox_unchecked);

                    // The listener captures this row's position and result; after a removal a new
                    // adapter binds every row again, so each listener then holds its current
                    // index.
                    holder.m_delete.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View a_v) {

                            // Metric
                            MManager.incrementCount("ClickCountDeleteOCRRow");

                            int viewPosition = getViewCache().ocrResults.getFirstVisiblePosition();
                            // The token's text is removed from the query whether or not the row
                            // was checked.
                            removeText(ocrResult.m_ocrResult);
                            m_ocrResults.remove(position);
                            m_adapter = new ChooserAdapter(m_ocrResults);
                            getViewCache().ocrResults.setAdapter(m_adapter);
                            getViewCache().ocrResults.setSelection(viewPosition);

                            //handle the case that we're left with an empty list
                            if (m_ocrResults.size() <= 1) {
                                // A size of 1 or less means only the placeholder is left, so the
                                // list is emptied and the popup switches to suggestions.
                                m_ocrResults.clear();
                                configForSearchSuggestions();
                            }
                        }
                    });
                }

                return row;
            }

        }

        // helper struct for view lookups
        private class OCRHolder {
            TextView m_ocrTextView;
            ImageView m_delete;
            ImageView m_checkbox;

            OCRHolder(View row) {
                // Looks the three child views up once per inflated row; getView keeps the holder
                // in the row's tag.
                m_ocrTextView = (TextView) row.findViewById(R.id.ocr_string);
                m_checkbox = (ImageView) row.findViewById(R.id.ocr_row_checkbox);
                m_delete = (ImageView) row.findViewById(R.id.ocr_row_delete);
            }
        }

        // helper struct to hold information together
        private class OCRResult {

            /**
             * Token text as shown in the row and inserted into the query; null only for the
             * placeholder.
             */
            public String m_ocrResult;
            /**
             * Used for metrics and to rebuild the OCRTextResult in getOCRTextResults; null only
             * for the placeholder.
             */
            public OCRTextResult.OCRTextResultType m_type;
            /**
             * Drives the checkbox image; flipped by onItemClick and recomputed by updateList.
             */
            public boolean m_isChecked = false;

            public OCRResult(String a_ocrResult, OCRTextResult.OCRTextResultType a_type, boolean a_isChecked) {
                m_ocrResult = a_ocrResult;
                m_type = a_type;
                m_isChecked = a_isChecked;
            }
        }

        private class ViewCache {

            View view;
            View main;
            EditText text;
            ListView ocrResults;
            ListView suggestions;
            Button searchBtn;
            ImageButton moreBtn;
            View clearHeader;

            public ViewCache() {

                // Built from getView(), so the popup's view must already exist; getViewCache keeps
                // one instance per view.
                view = getView();
                main = view.findViewById(R.id.ocr_chooser_main);
                text = (EditText) view.findViewById(R.id.search_ocr_chooser_text);
                ocrResults = (ListView) view.findViewById(R.id.search_ocr_chooser_list);
                suggestions = (ListView) view.findViewById(R.id.search_suggestions_list);
                searchBtn = (Button) view.findViewById(R.id.search_ocr_chooser_search_button);
                moreBtn = (ImageButton) view.findViewById(R.id.more_button);

                // create the fake header view
                clearHeader = m_manager.getActivity().getLayoutInflater().inflate(R.layout.search_autocomplete_row, null);
                ImageView iconView = (ImageView) clearHeader.findViewById(R.id.suggestion_type_icon);
                iconView.setImageResource(R.drawable.icn_searchmenu_trash);
                TextView textView = (TextView) clearHeader.findViewById(R.id.suggestion_string);
                textView.setText(R.string.clear_scanned_text);
                // Tagging the header with itself lets ChooserAdapter tell it apart from ordinary
                // rows, whose tags are OCRHolder objects.
                clearHeader.setTag(clearHeader);
            }
        }
    }
