/*
 * Callbacks a request thread makes when it starts and when it ends, both keyed by its request id.
 */
package com.valrorel.android.engine.library.impl.servermatch.threads;

/**
 * Keeps account of the request threads that are running, by their id.
 */
public interface ThreadPoolManagerInterface {

    public void onRun(String id, Thread thread);

    public void onFinish(String id);
}
