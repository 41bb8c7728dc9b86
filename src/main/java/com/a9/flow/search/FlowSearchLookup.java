/*
 * Runs paged product searches through PISAManager, ten results per page, and reports each page's
 * response or error to a FlowSearchListener. getFirstPage sends the request built by the
 * constructor. getNextPage does nothing until a page with a non-null result list has arrived, and
 * it works out the next page number from the running count of results received. onCompleted
 * gathers every page into mResults but passes only the latest page to the listener.
 */
package com.a9.flow.search;

import android.content.Context;

import com.a9.flow.logging.FlowLog;
import com.a9.pisa.PISAManager;
import com.a9.pisa.search.PISASearchRefinementValue;
import com.a9.pisa.search.PISASearchRequest;
import com.a9.pisa.search.PISASearchResponse;
import com.a9.pisa.subscriber.PISAResultSubscriber;

public class FlowSearchLookup implements PISAResultSubscriber<PISASearchResponse>
{
	private static final String TAG = "FlowSearchLookup";
	private FlowSearchListener m_listener;
	private static final int NUM_SEARCH_RESULTS = 10;
	private PISASearchRequest m_request;
	/**
	 * Holds the first page that had a non-null result list; later pages' results are appended to
	 * its list.
	 */
	private PISASearchResponse mResults;
    private Context mContext;
	/**
	 * Running total of results received across all pages; it drives the next page number.
	 */
	private int numSearchResults = 0;
	
	// Search with no brand filter
	public FlowSearchLookup(Context context, FlowSearchListener a_listener, String a_query, PISASearchRefinementValue a_browseNode, boolean a_primeOnly)
	{				
		this(context, a_listener, a_query, a_browseNode, a_primeOnly, null);
	}
	
	public FlowSearchLookup(Context context, FlowSearchListener a_listener, String a_query, PISASearchRefinementValue a_browseNode, boolean a_primeOnly, String a_brandFilter)
	{
		super();
		m_listener = a_listener;
		// Requests page 1 with ten results and no refinement values.
		m_request = new PISASearchRequest(a_query, 1, NUM_SEARCH_RESULTS, a_browseNode, null, a_primeOnly, a_brandFilter);
        mContext = context;
	}
	
	public void getFirstPage()
    {
		PISAManager.getInstance(mContext).sendSearchRequest(this, m_request);
    }
	
	public void getNextPage()
	{
		if (mResults != null)
		{
			PISASearchRequest r = m_request;
			// Pages are numbered from 1: after 10 results this gives ceil(1)+1 = 2, after 20 it
			// gives 3, and after a short total of 15 it gives ceil(1.5)+1 = 3.
			int nextPageNum = (int)Math.ceil(numSearchResults/(double)NUM_SEARCH_RESULTS) + 1;
			// Everything except the page number is copied from the original request.
			PISASearchRequest nextPageReq = new PISASearchRequest(r.getQuery(), nextPageNum, NUM_SEARCH_RESULTS, r.getBrowseNode(), r.getRefinementValues(), r.isPrimeOnly(), r.getBrandFilter());
			PISAManager.getInstance(mContext).sendSearchRequest(this, nextPageReq);
		}
	}
	
	public PISASearchRequest getRequest()
	{
		return m_request;
	}
	
	public boolean hasBrandFilter()
	{
		return (m_request.getBrandFilter() != null);
	}
	
	@Override
	public void onError(Exception e) 
	{
		m_listener.onError(e);		
	}

	@Override
	public void onCompleted(PISASearchResponse a_results) 
	{
		// A null response goes to the listener as an error, and onSearchReady is not called.
		if (a_results == null) 
		{
			onError(new Exception("Null PISASearchResponse"));
		}
		else
		{
			// A response with a null result list is logged, left out of the totals, and still
			// passed to the listener.
			if (a_results.getResult() == null)
			{
				FlowLog.w(TAG, "Search results are null!");
			}
			else
			{
				numSearchResults += a_results.getResult().size();
				if (mResults == null)
				{
					mResults = a_results;
				}
				else if (a_results.getResult().size() > 0)
				{
					mResults.getResult().addAll(a_results.getResult());
				}
			}
			
			// The listener gets only this page's response, not the accumulated results.
			m_listener.onSearchReady(a_results);
		}
	}
}
