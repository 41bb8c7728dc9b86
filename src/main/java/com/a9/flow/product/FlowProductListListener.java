/*
 * Receives FlowProductListLookup's outcome: the products from its details request, or the error
 * instead.
 */
package com.a9.flow.product;

import com.a9.pisa.product.Product;

import java.util.List;

public interface FlowProductListListener {

	public void onListReady(final List<Product> prods);
	
	public void onError(Exception ex);
	
}
