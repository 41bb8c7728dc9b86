/*
 * Supplies the rows of a search autocomplete dropdown. SearchSuggestion pairs a string with a
 * SearchSuggestionType. AutoCompleteArrayAdapter holds these rows, draws each with an icon chosen
 * by its type, and fills itself from RecentSearch storage: addAllRecentSearches lists every stored
 * search under a clear-history row, while clear(Context, String) keeps only the latest match for a
 * typed term. Its filter never narrows the list, so the dropdown shows the adapter's contents as
 * they stand. clearRecentSearch wipes the stored searches and empties a given adapter.
 */
package com.a9.flow.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.history.RecentSearch;
import com.a9.flow.logging.FlowLog;

import java.util.List;

/**
 * Recent Search functions
 *
 */
public class TextSearchUtil
{
    private static final String TAG = "TextSearchUtil";
    /**
     * Caps clear(Context, String) at one recent match, and limits the duplicate check in add to
     * the first position.
     */
    private static final int RECENT_SEARCHES_DISPLAY_COUNT = 1;

    /**
     * Suggestion Type
     *
     */
    public enum SearchSuggestionType
    {
        CLEAR_RECENT(0)
        ,RECENT_SEARCH(1)
        ,WEB(2);

        /**
         * Numeric code of the type, 0 to 2 in declaration order.
         */
        private final int id;

        private SearchSuggestionType(int type)
        {
            this.id = type;
        }

        public int getId()
        {
            return this.id;
        }
    }

    /**
     * Suggestions for the autocomplete
     *
     */
    public static class SearchSuggestion
    {
        public String suggestion;
        public SearchSuggestionType type;
        public SearchSuggestion(String a_sug, SearchSuggestionType a_type)
        {
            suggestion = a_sug;
            type = a_type;
        }

        @Override
        public String toString()
        {
            // The default Filter.convertResultToString uses toString, so a chosen row yields just
            // the plain suggestion text.
            return suggestion;
        }
    }

    /**
     * Adapter for the auto suggestion
     *
     */
    public static class AutoCompleteArrayAdapter extends ArrayAdapter<SearchSuggestion>
    {
        /**
         * Created once per adapter, so getFilter returns this same instance every time.
         */
        private Filter m_filter = new NoFilter();
        private List<SearchSuggestion> m_items;
        private Activity m_baseActivity;

        public AutoCompleteArrayAdapter(Context a_context, int a_textViewResourceId, List<SearchSuggestion> a_objects)
        {
            super(a_context, a_textViewResourceId, a_objects);
            // The context must be an Activity, or this cast throws ClassCastException; getView
            // uses it for the layout inflater and string resources.
            m_baseActivity = (Activity) a_context;
            m_items = a_objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;

            // if convertView is empty, replace with a clean, inflated layout from the xml file
            if (null == row)
                row = m_baseActivity.getLayoutInflater().inflate(
                        R.layout.search_autocomplete_row, parent, false);

            // get the suggestion object at this position of the list
            SearchSuggestion sug = getItem(position);

            // get references to the type icon and suggestion string TextView in this row
            ImageView icon = (ImageView) row.findViewById(R.id.suggestion_type_icon);
            TextView string = (TextView) row.findViewById(R.id.suggestion_string);

            // set the text to the suggestion string for all suggestions
            string.setText(sug.suggestion);

            // The clear-history row is created with an empty string, so its text is replaced here
            // by the localized label; the other types keep their own text.
            if (sug.type == SearchSuggestionType.CLEAR_RECENT)
            {
                icon.setImageResource(R.drawable.icn_searchmenu_trash);
                string.setText(m_baseActivity.getResources().getString(R.string.clear_search_history));
            }
            else if (sug.type == SearchSuggestionType.RECENT_SEARCH)
            {
                icon.setImageResource(R.drawable.icn_searchmenu_history);
            }
            else if (sug.type == SearchSuggestionType.WEB)
            {
                icon.setImageResource(R.drawable.icn_searchmenu_suggestion);
            }

            return row;
        }

        public void addAllRecentSearches(Context ctx)
        {
            // Empties the list first, so repeated calls rebuild it rather than append to it.
            super.clear();

            // The count check skips the full query when storage holds nothing.
            if(RecentSearch.getRecentSearchCount() > 0)
            {
                List<RecentSearch> recent = RecentSearch.queryAllRecentSelect();

                if(recent.size()>0)
                {
                    // The header goes first, so position 0 is the clear-history row whenever any
                    // recent search exists; two stored terms give three rows.
                    super.add(new SearchSuggestion("", SearchSuggestionType.CLEAR_RECENT));

                    // Uses super.add, so these rows bypass the duplicate check in the overridden
                    // add.
                    for (int i=0; i<recent.size(); i++)
                        super.add(new SearchSuggestion(recent.get(i).getSearchTerms(), SearchSuggestionType.RECENT_SEARCH));
                }
            }
            // Runs on every path, so an empty store still refreshes the list to empty.
            notifyDataSetChanged();
        }

        public void clear(Context ctx, String a_search_term)
        {
            // Empties the adapter before the query, so if the query throws, the list stays empty
            // and the error is only logged.
            super.clear();

            try
            {
                List<RecentSearch> recent = RecentSearch.queryMostRecentSelect(a_search_term);

                if(recent.size()>0)
                {
                    // Takes at most RECENT_SEARCHES_DISPLAY_COUNT rows: if three matches come
                    // back, only the first is added, at position 0, which is the position add
                    // checks.
                    for (int i=0; i<recent.size() && i<RECENT_SEARCHES_DISPLAY_COUNT; i++)
                        super.add(new SearchSuggestion(recent.get(i).getSearchTerms(), SearchSuggestionType.RECENT_SEARCH));
                }

                notifyDataSetChanged();
            }
            catch (Exception e)
            {
                FlowLog.e(TAG, e.toString());
            }
        }

        @Override
        public void add(SearchSuggestion a_sug)
        {
            //string search term should not be part of the auto suggest if there is already a recent search with
            // equivalent terms.
            for(int i=0; i<RECENT_SEARCHES_DISPLAY_COUNT && i<getCount(); i++)
            {
                SearchSuggestion thisSug = getItem(i);
                // a_sug.suggestion must not be null, since equals is called on it. With
                // RECENT_SEARCH "shoes" at position 0, adding WEB "shoes" returns without adding,
                // while WEB "boots" is appended.
                if (thisSug.type == SearchSuggestionType.RECENT_SEARCH && a_sug.suggestion.equals(thisSug.suggestion))
                    return;
            }

            super.add(a_sug);
        }

        @Override
        public Filter getFilter()
        {
            // return our dummy filter that does no filtering
            return m_filter;
        }

        // Adapter doesn't include a filter implementation but
        // will need one for AutoCompleteTextView widget
        //
        // just use this dummy class to get around that
        //
        private class NoFilter extends Filter
        {
            @Override
            protected FilterResults performFiltering(CharSequence a_constraint)
            {
                //Report current items as the filter results
                FilterResults result = new FilterResults();
                // Reports the constructor's list with its current size whatever the constraint, so
                // typing never narrows the suggestions.
                result.values = m_items;
                result.count = m_items.size();
                return result;
            }

            @Override
            protected void publishResults(CharSequence a_constraint, FilterResults a_results)
            {
                // Only refreshes the views; the results are not copied anywhere, so the adapter's
                // contents stay as they were.
                notifyDataSetChanged();
            }
        }


    }

    /**
     * Clears recent searches and empties the adapter.
     */
    public static void clearRecentSearch(Context a_context, AutoCompleteArrayAdapter a_adapter)
    {
        try
        {
            // Storage is cleared first; if this throws, the toast and the adapter clearing are
            // skipped and the error is only logged.
            RecentSearch.clearRecentSearch();
            Toast toast = Toast.makeText(a_context, a_context.getResources().getText(R.string.clear_search_history_toast), Toast.LENGTH_SHORT);
            toast.show();
            // The no-argument ArrayAdapter.clear, not the overload that reloads from storage.
            a_adapter.clear();
            a_adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            FlowLog.e(TAG, e.toString());
        }
    }


}
