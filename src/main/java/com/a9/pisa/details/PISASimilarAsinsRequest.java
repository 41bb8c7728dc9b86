/*
 * Builds a /product request asking for related products of one asin, so asin abc gives the query
 * asins=abc&related=true.
 */
package com.a9.pisa.details;

import com.a9.pisa.PISARequest;

/**
 * Requests related products for an asin.
 */
public class PISASimilarAsinsRequest extends PISARequest {

    /**
     * Constructor
     * @param a_asin
     */
    public PISASimilarAsinsRequest(String a_asin) {
        super();
        StringBuilder l_queryBuilder = new StringBuilder(String.format("asins=%s", a_asin));
        l_queryBuilder.append("&related=true");
        setUrlQuery(l_queryBuilder.toString());
        setUrlPath("/product");

    }

}
