/*
 * Gives detail screen tests a shared lifecycle around the stub server that StubServerTest runs.
 * Before each test the history database is reset through FreshDatabase.forget, and after each test
 * the AsyncTask pool is drained. In between, the helpers start an activity from an intent and
 * record the URLs of finished PISAManager requests. finishedPisaRequests swaps in a recording
 * Volley queue, and pagesAsked then counts that queue's list by page number.
 */
package com.a9.flow.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.a9.flow.history.FreshDatabase;
import com.a9.pisa.PISAManager;
import com.a9.pisa.StubServerTest;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the detail screen tests: the stub server in-process, PISAManager pointed at it, and a
 * fresh history database for each test.
 */
public abstract class StubServerActivityTest extends StubServerTest {

    @Before
    public void freshDatabase() throws Exception {
        FreshDatabase.forget();
    }

    /** Lets this test's background saves finish, so that none lands in the next test's database. */
    @After
    public void finishBackgroundWork() throws InterruptedException {
        // The cast holds because AsyncTask's shared executor is a ThreadPoolExecutor, which
        // exposes the active count and the queue read below.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls every 10 ms for at most 500 rounds, about 5 seconds, then moves on without
        // failing; it ends early once no task is running and none is queued.
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(10);
        }
    }

    /** Starts the activity from the intent its caller sends, as buildActivity(...).setup() does. */
    protected static <T extends Activity> T start(Class<T> a_activity, Intent a_intent) {
        return startController(a_activity, a_intent).get();
    }

    /** As start, giving the controller that moves the activity through its later states. */
    protected static <T extends Activity> ActivityController<T> startController(Class<T> a_activity, Intent a_intent) {
        return Robolectric.buildActivity(a_activity, a_intent).setup();
    }

    /**
     * The product information requests finished from now on, by URL: PISAManager gets a new queue
     * that records them (call it after the screen's first request made the manager).
     */
    protected static List<String> finishedPisaRequests(Activity a_activity) {
        // Synchronized so that additions from the queue's finished listener and the stream in
        // pagesAsked, which locks this same list, never interleave.
        List<String> urls = Collections.synchronizedList(new ArrayList<String>());
        RequestQueue queue = Volley.newRequestQueue(a_activity);
        queue.addRequestFinishedListener(a_request -> urls.add(a_request.getUrl()));
        PISAManager.setCustomRequestQueue(queue);
        return urls;
    }

    /** How many of the requests asked for the given page without the Prime filter. */
    protected static long pagesAsked(List<String> a_requests, int a_page) {
        // Iterating a synchronized list, as stream does, needs the caller to hold the list's lock.
        synchronized (a_requests) {
            // The trailing & keeps page 1 from also matching pageNumber=10 or 12. For example,
            // with a_page 2 a URL holding pageNumber=2& counts unless it also holds
            // is_prime_benefit.
            return a_requests.stream().filter(u -> u.contains("pageNumber=" + a_page + "&") && !u.contains("is_prime_benefit")).count();
        }
    }
}
