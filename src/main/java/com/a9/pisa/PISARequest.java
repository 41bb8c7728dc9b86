/*
 * Holds the two URL parts of a request. Subclasses fill them in their constructors through the
 * protected setters, and both stay null until set.
 */
package com.a9.pisa;

/**
 * Base of every request sent to the PISA server. A subclass sets the path (e.g. "/product") and
 * the query (without the leading '?'); PISAManager appends the authentication parameters.
 */
public abstract class PISARequest {
    private String m_urlPath;
    private String m_urlQuery;

    public String getUrlPath() {
        return m_urlPath;
    }

    protected void setUrlPath(String a_urlPath) {
        m_urlPath = a_urlPath;
    }

    public String getUrlQuery() {
        return m_urlQuery;
    }

    protected void setUrlQuery(String a_urlQuery) {
        m_urlQuery = a_urlQuery;
    }
}
