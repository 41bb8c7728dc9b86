/*
 * Receives the outcome of a search: a failure or a response.
 */
package com.a9.flow.search;

import com.a9.pisa.search.PISASearchResponse;

public interface FlowSearchListener {
	public void onError(Exception e);
	public void onSearchReady(PISASearchResponse searchResp);
}
