package com.a9.flow.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.a9.flow.history.FreshDatabase;
import com.a9.pisa.StubServerTest;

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
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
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
}
