/*
 * Builds the product details query from a list of item ids, using format strings from
 * PISAConstants. The resulting path and query are then read through the PISARequest getters.
 */
package com.a9.pisa.details;

import android.text.TextUtils;

import com.a9.pisa.PISAConstants;
import com.a9.pisa.PISARequest;

import java.util.List;

/**
 * Requests the products of the given item ids, searched in the supplemental catalog too, so
 * supplemental items (UCSKU) come back as well.
 */
public class PISAProductDetailsRequest extends PISARequest {

    /**
     * The ids are joined with '_', so [A, B] gives "asins=A_B&catalogs=,supplementalcatalog".
     */
    public PISAProductDetailsRequest(List<String> a_itemIds) {
        setUrlPath(PISAConstants.PATH_PROD_DETAILS);
        // An empty list joins to an empty string, so the query then carries no ids.
        setUrlQuery(String.format(PISAConstants.QUERY_ASINS, TextUtils.join("_", a_itemIds))
                + String.format(PISAConstants.QUERY_CATALOG, PISAConstants.QUERY_CATALOG_SC));
    }
}
