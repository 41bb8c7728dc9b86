/*
 * Result is a PISAResultSubscriber that keeps the value or the error and sets done on either;
 * await waits on done with StubServerTest.waitFor, so a subscriber that is never called fails the
 * test.
 */
package com.a9.pisa;

import com.a9.pisa.subscriber.PISAResultSubscriber;

/** Collects what a subscriber receives. */
class Result<T> implements PISAResultSubscriber<T> {
    T value;
    Exception error;
    boolean done;

    @Override
    public void onCompleted(T a_result) {
        value = a_result;
        done = true;
    }

    @Override
    public void onError(Exception a_error) {
        error = a_error;
        done = true;
    }

    /** Runs the main looper until the subscriber was called. */
    static void await(Result<?> a_result) throws InterruptedException {
        StubServerTest.waitFor(() -> a_result.done);
    }
}
