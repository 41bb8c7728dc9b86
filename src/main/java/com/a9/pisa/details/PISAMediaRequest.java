/*
 * Builds a /product/media request for one asin, optionally narrowed to a product group.
 */
package com.a9.pisa.details;

import com.a9.pisa.PISARequest;

/**
 * Product media request
 *
 */
public class PISAMediaRequest extends PISARequest {

    public PISAMediaRequest(String a_asin, String a_prodGroupId) {

        StringBuilder l_query = new StringBuilder(String.format("asin=%s", a_asin.trim()));
        // The group is added only when it is non-null and non-empty, and both values are trimmed,
        // so asin " a1 " with group "g " gives asin=a1&productGroupId=g.
        l_query.append((a_prodGroupId != null && !a_prodGroupId.isEmpty()) ? (String.format("&productGroupId=%s", a_prodGroupId.trim())) : "");
        setUrlQuery(l_query.toString());
        setUrlPath(_mediaPath);
    }

    //Lookup endpoints
    private static final String _mediaPath = "/product/media";
}
