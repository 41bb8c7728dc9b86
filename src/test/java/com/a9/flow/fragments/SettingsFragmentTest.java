/*
 * Drives the settings list on the About screen and checks what its two rows do. Each test starts
 * the camera screen through the inherited startCameraScreen, then builds AboutActivity, takes the
 * SettingsFragment in R.id.settings_frame and clicks a row of its ListView: row 0 clears data on
 * the server, and row 1 is the usage data switch. The outcome is read from the latest toast and
 * from what the inherited m_server recorded. The work behind a click runs asynchronously, so every
 * assertion waits first, either with waitFor or by idling the main looper.
 */
package com.a9.flow.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.a9.flow.R;
import com.a9.flow.activities.AboutActivity;
import com.a9.flow.activities.CameraScreenTest;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.metrics.MManager;
import com.valrorel.android.engine.library.privacy.PrivateImagesManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The settings under About: clearing the data deletes this device's private images on the server;
 * the usage data switch stops the metrics.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends CameraScreenTest {

    @Test
    public void clearDataDeletesThePrivateImagesOnTheServer() throws Exception {
        startCameraScreen();

        // setup takes the activity through create, start and resume, so the fragment's view exists
        // before its list is clicked.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) about.getFragmentManager().findFragmentById(R.id.settings_frame);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        // A click at position 0 with a null view starts the deletion, and the call returns before
        // the request finishes.
        list.performItemClick(null, 0, 0);

        // The toast is the signal that the deletion finished, so the server's record is checked
        // only after one appears.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(about.getString(R.string.toast_deleted_data_on_server_success), ShadowToast.getTextOfLatestToast());
        // Exactly one device's images were deleted, and that device is this install's flow device
        // id.
        assertEquals(1, m_server.deletedImageDevices().size());
        assertTrue(m_server.deletedImageDevices().contains(FlowActivity.getFlowDeviceId()));
    }

    /** A server that takes the request and never answers: the deletion gives up and says it failed. */
    @Test
    public void clearDataSaysItFailedWhenTheServerNeverAnswers() throws Exception {
        startCameraScreen();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) about.getFragmentManager().findFragmentById(R.id.settings_frame);
        // The loopback socket has a backlog of 1 and is never accepted, so the request's
        // connection is queued and no answer ever comes. The try block keeps the socket open for
        // the whole wait.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 let the system choose a free port, so the deletion URL is built from the port
            // the socket actually got.
            PrivateImagesManager.setServerUrl("http://127.0.0.1:" + stalled.getLocalPort() + "/setting/deleteImages");
            ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
            // Up to 150 rounds of 100 ms allow about 15 seconds for the deletion to give up. Each
            // round idles the main looper so that a toast posted there gets shown, and the loop
            // ends at the first toast.
            for (int i = 0; i < 150 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The failure toast shows that the client stopped waiting rather than hanging.
        assertEquals(about.getString(R.string.toast_deleted_data_on_server_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearDataReportsTheDeletionAfterTheScreenIsLeft() throws Exception {
        startCameraScreen();
        // The latch holds back the server's answer until the screen has been destroyed.
        CountDownLatch left = new CountDownLatch(1);
        // The handler waits up to 5 seconds for the latch and then replies with a success status.
        // An interrupt is rethrown as an IOException.
        m_server.handle("/setting/deleteImages", exchange -> {
            try {
                left.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            StubServer.send(exchange, 200, "application/json", "{\"status\":\"SUCCESS\"}".getBytes(StandardCharsets.UTF_8));
        });

        // The controller is kept so that the test can move the activity through its lifecycle
        // after the click.
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        SettingsFragment settings = (SettingsFragment) about.get().getFragmentManager().findFragmentById(R.id.settings_frame);
        ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // The activity is paused, stopped and destroyed before the server is released, so the
        // reply arrives with no screen left.
        about.pause().stop().destroy();
        left.countDown();

        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The success toast still appears after the screen is gone.
        assertEquals(about.get().getString(R.string.toast_deleted_data_on_server_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usageDataSwitchStopsTheMetricsOfTheNextCameraStart() throws Exception {
        startCameraScreen();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) about.getFragmentManager().findFragmentById(R.id.settings_frame);
        ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);

        // The camera screen is started again so that this start reads the changed switch.
        startCameraScreen();
        // A counter is recorded and sent to the stub server's metrics endpoint; with collection
        // off it must not arrive.
        MManager.setLogUrl(m_server.baseUrl() + "/metrics");
        MManager.incrementCount("CountNotSent");
        MManager.send();
        // Tasks run in turn on the serial executor: the send is done when the one after it runs.
        CountDownLatch sendDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(sendDone::countDown);
        assertTrue(sendDone.await(5, TimeUnit.SECONDS));
        // No batch at the server once the send has finished shows that the switch stopped it.
        assertEquals(0, m_server.metrics().size());
    }
}
