package com.a9.flow.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.a9.flow.history.DatabaseHelper;
import com.a9.pisa.PISAManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Base of the detail screen tests: the stub server in-process, PISAManager pointed at it, and a
 * fresh history database for each test.
 */
public abstract class StubServerActivityTest {
    protected StubServer m_server;

    @Before
    public void startStubServer() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("sDatabaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        m_server = StubServer.start(0);
        PISAManager.setFrontendURL(m_server.baseUrl());
    }

    @After
    public void stopStubServer() {
        m_server.stop();
    }

    /**
     * Starts the activity. Its resources get the sandbox class loader first: with the default
     * (the JVM's), framework drawables named by class (a ProgressBar's spinner, so the loading
     * dialog) load outside the sandbox and are no Drawable there.
     */
    protected static <T extends Activity> T start(Class<T> a_activity, Intent a_intent) {
        return startController(a_activity, a_intent).get();
    }

    /** As start, giving the controller that moves the activity through its later states. */
    protected static <T extends Activity> ActivityController<T> startController(Class<T> a_activity, Intent a_intent) {
        ActivityController<T> controller = Robolectric.buildActivity(a_activity, a_intent);
        ReflectionHelpers.setField(controller.get().getResources(), "mClassLoader", Drawable.class.getClassLoader());
        return controller.setup();
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    protected static void waitFor(BooleanSupplier a_condition) throws InterruptedException {
        for (int i = 0; i < 500 && !a_condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition reached", a_condition.getAsBoolean());
    }
}
