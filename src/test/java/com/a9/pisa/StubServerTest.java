/*
 * Each test gets a new StubServer on a free port (start(0)) with PISAManager's frontend URL
 * pointed at it, and the server is stopped afterwards.
 */
package com.a9.pisa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import stubserver.StubServer;

/**
 * Base of the tests against the stub server: started in-process for each test, with PISAManager
 * pointed at it.
 */
public abstract class StubServerTest {
    protected StubServer m_server;

    @Before
    public void startStubServer() throws Exception {
        m_server = StubServer.start(0);
        PISAManager.setFrontendURL(m_server.baseUrl());
    }

    @After
    public void stopStubServer() {
        m_server.stop();
    }

    /** Runs the main looper until the condition holds (servers answer on other threads, Volley delivers on the main looper). */
    public static void waitFor(BooleanSupplier a_condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep followed by running what is due on the main looper,
        // about 5 seconds. The condition is checked before each round, so one that already holds
        // returns at once; if it still fails at the end, the assert fails the test.
        for (int i = 0; i < 500 && !a_condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition reached", a_condition.getAsBoolean());
    }
}
