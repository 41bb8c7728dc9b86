/*
 * Callback for the error-reporting request, given the raw answer and the response type it was
 * logged under.
 */
package com.valrorel.android.engine.library.errorreporting;

import com.a9.vs.mobile.library.impl.jni.ServerResponse;

/**
 * Receives the error-reporting server's answer ("" when the request failed).
 */
public interface ErrorReportingCallback {

    public void didReceiveErrorReportingResponse(String response, ServerResponse.Type type);
}
