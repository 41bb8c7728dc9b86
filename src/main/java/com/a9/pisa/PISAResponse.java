/*
 * Carries the common status fields, which have getters but no setters. Subclasses add their
 * payload fields on top of these.
 */
package com.a9.pisa;

/**
 * Fields every PISA response carries. A status of "FAILURE" (any case) marks a failed request;
 * its code then becomes the error message given to the subscriber.
 */
public class PISAResponse {
    protected String status;
    protected String message;
    protected String code;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }
}
