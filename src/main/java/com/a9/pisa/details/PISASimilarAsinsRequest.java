package com.a9.pisa.details;

import com.a9.pisa.PISAConstants;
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
        // The query is always "asins=<asin>&related=true" on /product, the same as a details
        // request with only SIMILAR.
        StringBuilder l_queryBuilder = new StringBuilder(String.format(PISAConstants.QUERY_ASINS, a_asin));
        l_queryBuilder.append(PISAConstants.QUERY_RELATED_TRUE);
        setUrlQuery(l_queryBuilder.toString());
        setUrlPath(PISAConstants.PATH_PROD_DETAILS);

    }

}
