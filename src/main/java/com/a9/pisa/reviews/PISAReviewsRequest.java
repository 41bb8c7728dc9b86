package com.a9.pisa.reviews;

import com.a9.pisa.PISARequest;

/**
 * Request for the reviews of a product.
 */
public class PISAReviewsRequest extends PISARequest {

	/**
	 *  Requests the first page of reviews for a product.
	 *  @param a_asin The ASIN of the product
	 *  @param a_count Number of reviews to return
	 */
	public PISAReviewsRequest(String a_asin, int a_count) {
		// Always asks for page 1; a_count is sent as pageSize without a range check. a_asin must
		// be non-null because it is trimmed. For example, (" B00X ", 10) gives
		// "asin=B00X&pageNumber=1&pageSize=10".
		StringBuilder builder = new StringBuilder(String.format("asin=%s", a_asin.trim()))
			.append(String.format("&pageNumber=%d", 1))
			.append(String.format("&pageSize=%d", a_count));
		
		setUrlPath("/reviews");
		setUrlQuery(builder.toString());
	}
}
