package com.a9.pisa.search.models;

import com.a9.pisa.PISAResponse;
import com.a9.pisa.product.fields.BasicProductInfo;

import java.util.List;

/**
 * A data model containing Product info for a particular Asin. Extends {@link PISAResponse}
 */
public class ProductLookupResponse extends PISAResponse{
	/**
	 * Null until set. An empty list and an unset list are different states.
	 */
	private List<BasicProductInfo> product;

	public List<BasicProductInfo> getProduct() {
		return product;
	}

	public void setProduct(List<BasicProductInfo> product) {
		this.product = product;
	}
}
