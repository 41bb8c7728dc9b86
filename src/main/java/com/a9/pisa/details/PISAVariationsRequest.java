/*
 * Builds a /variation request for one asin, so asin abc gives the query asin=abc, and keeps the
 * asin so callers can read it back through getAsin.
 */
package com.a9.pisa.details;

import com.a9.pisa.PISARequest;

public class PISAVariationsRequest extends PISARequest {
    private String m_asin;

    /**
     * Constructor
     * @param a_asin
     */
    public PISAVariationsRequest(String a_asin) {
        super();
        setUrlPath("/variation");
        setUrlQuery(String.format("asin=%s", a_asin));
        setAsin(a_asin);
    }

    public String getAsin() {
        return m_asin;
    }

    private void setAsin(String asin) {
        m_asin = asin;
    }

}
