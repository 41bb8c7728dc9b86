package com.a9.flow.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.a9.flow.R;
import com.a9.flow.activities.AboutActivity;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.history.DatabaseHelper;
import com.a9.flow.util.AppPreferences;
import com.valrorel.android.engine.library.FSECameraActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The settings under About: clearing the data deletes this device's private images on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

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
    public void stopServer() {
        m_server.stop();
    }

    @Test
    public void clearDataDeletesThePrivateImagesOnTheServer() throws Exception {
        ActivityController<FlowActivity> controller = Robolectric.buildActivity(FlowActivity.class).create();
        AppPreferences.getInstance().setCurrentImageMatchServerUrl(m_server.baseUrl());
        AppPreferences.getInstance().setShowedIntro(true);
        controller.start().resume();

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) about.getFragmentManager().findFragmentById(R.id.settings_frame);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);

        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(about.getString(R.string.toast_deleted_data_on_server_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, m_server.deletedImageDevices().size());
        assertTrue(m_server.deletedImageDevices().contains(FlowActivity.getFlowDeviceId()));
    }
}
