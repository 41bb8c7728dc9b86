package com.a9.pisa.search.models;

import com.a9.pisa.PISAResponse;

import java.util.List;

/**
 * A data model containing Similar Items interface for a particular Asin. Extends {@link PISAResponse}
 */
public class SimilarItemsLookupResponse extends PISAResponse{
	private SimilarItemsLookupResult product;
	
	/**
	 * Only its relatedProduct list is ever read, through getAsins.
	 */
	private class SimilarItemsLookupResult {
		private List<String> relatedProduct;
	}

	public List<String> getAsins() {
		// Returns null when the response carried no product block, not an empty list.
		return product != null ? product.relatedProduct : null;
	}
}
