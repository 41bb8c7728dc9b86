/*
 * Holds a list of EditorialReview entries; the getter returns the same list reference the setter
 * stored, which is null until set.
 */
package com.a9.pisa.search.models;

import com.a9.pisa.product.fields.EditorialReview;

import java.util.List;

public class EditorialReviews {
	private List<EditorialReview> editorialReview;

	public List<EditorialReview> getEditorialReview() {
		return editorialReview;
	}

	public void setEditorialReview(List<EditorialReview> editorialReview) {
		this.editorialReview = editorialReview;
	}
}
