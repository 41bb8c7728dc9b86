package com.a9.flow.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.a9.flow.R;
import com.a9.flow.activities.AboutActivity;
import com.a9.flow.activities.CameraScreenTest;
import com.a9.flow.activities.FlowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings under About: clearing the data deletes this device's private images on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends CameraScreenTest {

    @Test
    public void clearDataDeletesThePrivateImagesOnTheServer() throws Exception {
        startCameraScreen();

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) about.getFragmentManager().findFragmentById(R.id.settings_frame);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(about.getString(R.string.toast_deleted_data_on_server_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, m_server.deletedImageDevices().size());
        assertTrue(m_server.deletedImageDevices().contains(FlowActivity.getFlowDeviceId()));
    }
}
