/*
 * Builds a /product request for one asin with full details turned on, so asin abc gives the query
 * asins=abc&fullDetails=true.
 */
package com.a9.pisa.details;

import com.a9.pisa.PISARequest;

/**
 * Requests full details of an asin 
 *
 */
public class PISAFullDetailsRequest extends PISARequest {

    /**
     * Constructor
     * @param a_asin
     */
    public PISAFullDetailsRequest(String a_asin) {
        super();
        StringBuilder l_queryBuilder = new StringBuilder(String.format("asins=%s", a_asin));
        l_queryBuilder.append("&fullDetails=true");
        setUrlQuery(l_queryBuilder.toString());
        setUrlPath("/product");

    }
}
