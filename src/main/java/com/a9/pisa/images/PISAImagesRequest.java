/*
 * Builds a /product/images request for one trimmed asin, always adding amazonOnly=true and size=LG
 * to the query.
 */
package com.a9.pisa.images;

import com.a9.pisa.PISARequest;

/**
 * puts asin to be queried on server
 *
 */
public class PISAImagesRequest extends PISARequest {

    public PISAImagesRequest(String a_asin) {
        super();
        setUrlPath("/product/images");
        String l_query = String.format("asin=%s", a_asin.trim());
        l_query += "&amazonOnly=true";
        l_query += "&size=LG";
        setUrlQuery(l_query);
    }

}
