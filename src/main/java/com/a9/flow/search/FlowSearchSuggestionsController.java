/*
 * Sends one suggestion request through PISAManager for each query it is given, and delivers every
 * response to the subscriber supplied at construction.
 */
package com.a9.flow.search;

import android.content.Context;

import com.a9.pisa.PISAManager;
import com.a9.pisa.search.PISASearchSuggestionRequest;
import com.a9.pisa.search.models.Suggestions;
import com.a9.pisa.subscriber.PISAResultSubscriber;

public class FlowSearchSuggestionsController
{
    /**
     * The same subscriber receives the results of every request this controller sends.
     */
    private final PISAResultSubscriber<Suggestions> m_subscriber;

    private Context mContext;

    public FlowSearchSuggestionsController(Context context, PISAResultSubscriber<Suggestions> a_subscriber)
    {
        m_subscriber = a_subscriber;
        mContext = context;
    }

    public void getSearchSuggestions(String a_query)
    {
        PISAManager.getInstance(mContext).sendSearchSuggestionRequest(m_subscriber, new PISASearchSuggestionRequest(a_query));
    }

}
