/*
 * Holds one product's full details as read from a response; every getter reads through the nested
 * product object, so all of them need a response that carried one.
 */
package com.a9.pisa.search.models;

import com.a9.pisa.PISAResponse;
import com.a9.pisa.product.fields.EditorialReview;

import java.util.HashMap;
import java.util.List;

/**
 * The full details of one product: its "product" object holds the details map, the editorial
 * reviews, the description and the feature bullets.
 */
public class FullDetailsLookupResponse extends PISAResponse {
	private FullDetailsLookupResult product;

	private static class FullDetailsLookupResult {
		private String productGroupId;
		/**
		 * Starts empty, so a product without a details object still yields a map, not null.
		 */
		private HashMap<String, String> details = new HashMap<String, String>();
		private EditorialReviews editorialReviews;
		private String description;
		private List<String> bulletPointList;
	}

	/**
	 * The attribute map (e.g. "isbn", "publisher"). FullDetailsParseHelper clears it.
	 */
	public HashMap<String, String> getFullDetails() {
		// Returns the live map, not a copy, so clearing or changing it alters this response.
		return product.details;
	}

	public String getProductGroupId() {
		return product.productGroupId;
	}

	public EditorialReviews getEditorialReviews() {
		return product.editorialReviews;
	}

	public String getDescription() {
		return product.description;
	}

	public List<String> getBulletPointList() {
		return product.bulletPointList;
	}
}
