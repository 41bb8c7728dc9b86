package com.a9.pisa.search;

import android.net.Uri;

import com.a9.pisa.PISARequest;

/**
 * Get a search suggestion for the search terms entered.
 * 
 */
public class PISASearchSuggestionRequest extends PISARequest {

	/**
	 * Search suggestion request.
	 * 
	 * @param a_searchTerms
	 *            Search terms
	 */
	public PISASearchSuggestionRequest(String a_searchTerms) {
		// Unlike the other requests, the terms are not trimmed, so surrounding spaces are encoded
		// into the query.
		setUrlQuery(String.format("keywords=%s", Uri.encode(a_searchTerms)));
		setUrlPath("/suggestion");
	}
}
