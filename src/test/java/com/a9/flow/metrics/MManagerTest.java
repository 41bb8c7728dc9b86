/*
 * Tests MManager, the static metrics collector, against the stub server inherited from
 * CameraScreenTest. Each test writes the data collection preference, starts the camera screen and
 * points the log URL at the server's metrics endpoint. It then adds counts or timings, calls send,
 * and searches the batch text the server recorded for JSON counters. Because MManager's state is
 * static, the @After hook resets it so nothing carries into the next test.
 */
package com.a9.flow.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.a9.flow.activities.CameraScreenTest;
import com.a9.flow.constants.FlowConstants;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Metrics batches to the stub server's metrics endpoint, switched on by the camera screen's start.
 */
@RunWith(RobolectricTestRunner.class)
public class MManagerTest extends CameraScreenTest {

    @After
    public void stopSending() {
        // A final send followed by a looper idle lets any pending answer be handled before sending
        // is switched off.
        MManager.send();
        shadowOf(Looper.getMainLooper()).idle();
        MManager.setShouldSendToServer(false);
        MManager.setLogUrl("https://metrics.example/flow2");
    }

    private void startSending(boolean a_disableDataCollection) {
        // commit writes the preference synchronously, so the camera screen started next already
        // sees the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(FlowConstants.PREF_KEY_DISABLE_DATA_COLLECT, a_disableDataCollection).commit();
        startCameraScreen();
        MManager.setLogUrl(m_server.baseUrl() + "/metrics");
    }

    @Test
    public void crashReportGoesThroughTheMetricsToTheServer() throws Exception {
        startSending(false);
        // A silently handled exception goes to the crash reporter. The next batch then carries a
        // CrashCount of 1 and the exception's message.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("reported crash"));
        waitFor(() -> !m_server.metrics().isEmpty());
        String batch = m_server.metrics().get(0);
        assertTrue(batch, batch.contains("\"CrashCount\":1"));
        assertTrue(batch, batch.contains("reported crash"));
    }

    @Test
    public void metricsAreKeptWhenTheSendFailsAndGoWithTheNextBatch() throws Exception {
        startSending(false);
        // This send goes to a loopback URL that it fails against.
        MManager.setLogUrl("http://127.0.0.1:9/metrics");
        MManager.incrementCount("CountBeforeFailure");
        MManager.send();
        // The sleep lets the failed request finish, and the idle delivers its result on the main
        // looper.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        MManager.setLogUrl(m_server.baseUrl() + "/metrics");
        MManager.incrementCount("CountAfterFailure");
        MManager.send();
        waitFor(() -> !m_server.metrics().isEmpty());
        String batch = m_server.metrics().get(0);
        // The count from the failed send was kept and went out with the next batch.
        assertTrue(batch, batch.contains("\"CountBeforeFailure\":1"));
        assertTrue(batch, batch.contains("\"CountAfterFailure\":1"));
    }

    @Test
    public void countsRecordedWhileABatchIsSentGoWithTheNextBatch() throws Exception {
        startSending(false);
        MManager.incrementCount("CountInFirstBatch");
        MManager.send();
        // The server has the batch; its answer reaches handleCode only when the main looper runs.
        for (int i = 0; i < 500 && m_server.metrics().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // This count is recorded after the server has the first batch but before its answer is
        // handled.
        MManager.incrementCount("CountWhileSending");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        // The second batch carries only the count recorded during the first send; the count that
        // already went out is not repeated.
        MManager.send();
        waitFor(() -> m_server.metrics().size() == 2);
        String batch = m_server.metrics().get(1);
        assertTrue(batch, batch.contains("\"CountWhileSending\":1"));
        assertFalse(batch, batch.contains("CountInFirstBatch"));
    }

    @Test
    public void aTimingThatIsNotANumberDoesNotStopTheBatch() throws Exception {
        startSending(false);
        // A NaN timing must not stop the batch from being built, so the count added beside it
        // still arrives.
        MManager.addTiming("TimeNotANumber", Double.NaN);
        MManager.incrementCount("CountBesideTheTiming");
        MManager.send();
        waitFor(() -> !m_server.metrics().isEmpty());
        String batch = m_server.metrics().get(0);
        assertTrue(batch, batch.contains("\"CountBesideTheTiming\":1"));
    }

    @Test
    public void nothingIsSentWhenDataCollectionIsDisabled() throws Exception {
        startSending(true);
        MManager.incrementCount("CountNotSent");
        MManager.send();
        // With collection disabled, no batch reaches the server during the 300 ms wait.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, m_server.metrics().size());
    }
}
