package com.a9.pisa.details;

import com.a9.pisa.PISARequest;
import com.a9.pisa.product.fields.ProductField;

import java.util.EnumSet;
import java.util.List;

/**
 * Requests details of an asin or multiple asins
 *
 */
public class PISADetailsRequest extends PISARequest {

    private List<String> m_asins;
    private EnumSet<ProductField> m_fields;
    private String m_asin;
    private OptimizeMode m_optimizeMode;

    /**
     * Optimization mode of the request. Single product is applied only on lookup of a single product with full details.
     */
    public enum OptimizeMode {
        /**
         * Lookup for a single product
         */
        SINGLE_PRODUCT,

        /**
         * lookup for multiple products
         */
        MULTIPLE_PRODUCTS
    };

    /**
     * A request built from a list leaves getAsin and getFields null.
     */
    public PISADetailsRequest(List<String> a_asins) {
        setAsins(a_asins);
        setUrlPath("/product");
    }

    /**
     * a_fields must be non-null. Only fields in the set add flags. For example, FULL_DETAILS with
     * MEDIA gives "asins=X&fullDetails=true&medias=true".
     */
    public PISADetailsRequest(String a_asin, EnumSet<ProductField> a_fields) {
        m_asin = a_asin;
        m_fields = a_fields;
        setOptimizeMode(OptimizeMode.SINGLE_PRODUCT);
        StringBuilder l_queryBuilder = new StringBuilder(String.format("asins=%s", a_asin));

        if (a_fields.contains(ProductField.FULL_DETAILS)) {
            l_queryBuilder.append("&fullDetails=true");
        }
        if (a_fields.contains(ProductField.SIMILAR)) {
            l_queryBuilder.append("&related=true");
        }
        if (a_fields.contains(ProductField.MEDIA)) {
            l_queryBuilder.append("&medias=true");
        }
        setUrlPath("/product");
        setUrlQuery(l_queryBuilder.toString());
    }

    public String getAsin() {
        return m_asin;
    }

    public List<String> getAsins() {
        return m_asins;
    }

    /**
     * Sets the asins and builds the query; multiple asins are joined with '_'.
     */
    public void setAsins(List<String> a_asins) {
        // Replaces any query set earlier. A single asin is used as is. With several, each asin
        // gets a trailing '_', so [A, B] gives "asins=A_B_", and an empty list gives "asins=".
        setOptimizeMode(OptimizeMode.MULTIPLE_PRODUCTS);
        String l_asins = "";
        m_asins = a_asins;
        if (getAsins().size() == 1) {
            l_asins = getAsins().get(0);
        } else {
            for (int i = 0; i < getAsins().size(); i++) {
                l_asins += getAsins().get(i) + '_';
            }
        }
        String l_query = String.format("asins=%s", l_asins);
        setUrlQuery(l_query);

    }

    public EnumSet<ProductField> getFields() {
        return m_fields;
    }

    /**
     * @param optimizeMode
     * Optimization mode. See {@link OptimizeMode}
     */
    public void setOptimizeMode(OptimizeMode optimizeMode) {
        m_optimizeMode = optimizeMode;
    }

    /**
     * Returns optimize mode of the request
     * @return
     * Optimization mode. See {@link OptimizeMode}
     */
    public OptimizeMode getOptimizedMode() {
        return m_optimizeMode;
    }
}
