package com.a9.pisa;

/**
 * Fields every PISA response carries. A status of "FAILURE" (any case) marks a failed request;
 * its code then becomes the error message given to the subscriber.
 */
public class PISAResponse {
    private String status;
    private String message;
    private String code;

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
