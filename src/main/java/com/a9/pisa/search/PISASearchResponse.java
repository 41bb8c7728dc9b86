/*
 * Adds the search payload to the common status fields. The two lists are null when absent.
 * availableCount is a primitive int, so it reads 0 when absent, and an empty search looks the same
 * as a missing count.
 */
package com.a9.pisa.search;

import com.a9.pisa.PISAResponse;
import com.a9.pisa.product.fields.BasicProductInfo;

import java.util.List;

/**
 * One page of a keyword search or browse.
 * 
 */
public class PISASearchResponse extends PISAResponse {
	private List<BasicProductInfo> result;
	private List<PISASearchRefinement> refinement;
	private int availableCount;

	/**
	 * @return The products of this page
	 */
	public List<BasicProductInfo> getResult() {
		return result;
	}

	/**
	 * @return The refinements that can narrow this search
	 */
	public List<PISASearchRefinement> getRefinement() {
		return refinement;
	}

	/**
	 * @return The number of results over all pages
	 */
	public int getAvailableCount() {
		return availableCount;
	}
}
