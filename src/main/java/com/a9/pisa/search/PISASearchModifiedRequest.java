package com.a9.pisa.search;

import android.net.Uri;

import com.a9.pisa.PISAConstants;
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
		setUrlPath(PISAConstants.PATH_SEARCH);
		setUrlQuery(String.format(PISAConstants.QUERY_KEYWORDS, Uri.encode(a_query.trim())) + PISAConstants.QUERY_MODIFIED_KEYWORD_ENABLED);
		
	}
}
