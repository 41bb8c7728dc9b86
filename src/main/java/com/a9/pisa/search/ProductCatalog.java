/*
 * An enum of catalogs a search can be limited to; each carries a fixed query fragment in a
 * package-private field, so only code in this package can read it.
 */
package com.a9.pisa.search;

import com.a9.pisa.PISAConstants;

/**
 * A catalog a barcode search can be restricted to.
 */
public enum ProductCatalog {
	AMAZON(PISAConstants.QUERY_CATALOG_AMAZON);

	/**
	 * The value appended to the "catalogs" parameter. It begins with a comma.
	 */
	final String queryString;

	private ProductCatalog(String a_queryString) {
		queryString = a_queryString;
	}
}
