/*
 * Gets a PISA request's typed result, or the exception that ended it.
 */
package com.a9.pisa.subscriber;

/**
 * Receives the result of a PISA request, on the main thread.
 */
public interface PISAResultSubscriber<T> {
    void onCompleted(T result);

    void onError(Exception error);
}
