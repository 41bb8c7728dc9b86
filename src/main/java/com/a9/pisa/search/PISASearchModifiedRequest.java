package com.a9.pisa.search;

import android.net.Uri;

import com.a9.pisa.PISARequest;

/**
 * Keyword search with modified keyword results enabled.
 * 
 */
public class PISASearchModifiedRequest extends PISARequest {

	/**
	 * Search with modified keyword results enabled.
	 * 
	 * @param a_query
	 *            The query to search with
	 */
	public PISASearchModifiedRequest(String a_query) {
		// a_query must be non-null because it is trimmed. For example, "red shoes " gives
		// "keywords=red%20shoes&isModifiedKeywordEnabled=true".
		setUrlPath("/search");
		setUrlQuery(String.format("keywords=%s", Uri.encode(a_query.trim())) + "&isModifiedKeywordEnabled=true");
		
	}
}
