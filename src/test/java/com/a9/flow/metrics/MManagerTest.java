package com.a9.flow.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.a9.flow.activities.FlowActivity;
import com.a9.flow.constants.FlowConstants;
import com.a9.flow.history.DatabaseHelper;
import com.a9.flow.util.AppPreferences;
import com.valrorel.android.engine.library.FSECameraActivity;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Metrics batches to the stub server's metrics endpoint, switched on by the camera screen's start.
 */
@RunWith(RobolectricTestRunner.class)
public class MManagerTest {

    private StubServer m_server;

    @Before
    public void startServer() throws Exception {
        FSECameraActivity.restartEngine();
        for (Class<?> c : new Class<?>[] { DatabaseHelper.class, AppPreferences.class }) {
            Field f = c.getDeclaredField(c == DatabaseHelper.class ? "sDatabaseHelper" : "s_theInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        m_server = StubServer.start(0);
    }

    @After
    public void stopServerAndSending() {
        MManager.send();
        shadowOf(Looper.getMainLooper()).idle();
        MManager.setShouldSendToServer(false);
        MManager.setLogUrl("https://metrics.example/flow2");
        m_server.stop();
    }

    private static void waitFor(Callable<Boolean> a_condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!a_condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(a_condition.call());
    }

    private void startCameraScreen(boolean a_disableDataCollection) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(FlowConstants.PREF_KEY_DISABLE_DATA_COLLECT, a_disableDataCollection).commit();
        ActivityController<FlowActivity> controller = Robolectric.buildActivity(FlowActivity.class).create();
        AppPreferences.getInstance().setCurrentImageMatchServerUrl(m_server.baseUrl());
        AppPreferences.getInstance().setShowedIntro(true);
        controller.start().resume();
        MManager.setLogUrl(m_server.baseUrl() + "/metrics");
    }

    @Test
    public void crashReportGoesThroughTheMetricsToTheServer() throws Exception {
        startCameraScreen(false);
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("reported crash"));
        waitFor(() -> !m_server.metrics().isEmpty());
        String batch = m_server.metrics().get(0);
        assertTrue(batch, batch.contains("\"CrashCount\":1"));
        assertTrue(batch, batch.contains("reported crash"));
    }

    @Test
    public void metricsAreKeptWhenTheSendFailsAndGoWithTheNextBatch() throws Exception {
        startCameraScreen(false);
        MManager.setLogUrl("http://127.0.0.1:9/metrics");
        MManager.incrementCount("CountBeforeFailure");
        MManager.send();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        MManager.setLogUrl(m_server.baseUrl() + "/metrics");
        MManager.incrementCount("CountAfterFailure");
        MManager.send();
        waitFor(() -> !m_server.metrics().isEmpty());
        String batch = m_server.metrics().get(0);
        assertTrue(batch, batch.contains("\"CountBeforeFailure\":1"));
        assertTrue(batch, batch.contains("\"CountAfterFailure\":1"));
    }

    @Test
    public void nothingIsSentWhenDataCollectionIsDisabled() throws Exception {
        startCameraScreen(true);
        MManager.incrementCount("CountNotSent");
        MManager.send();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, m_server.metrics().size());
    }
}
