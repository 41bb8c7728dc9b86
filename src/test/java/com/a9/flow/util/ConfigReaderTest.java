/*
 * Robolectric tests of the remote config, each starting camera screens through CameraScreenTest
 * and pointing ConfigReader at the config file of the local server in m_server. A test waits for
 * the read to land, seen as a check time above zero or a dialog it brings, then checks the effect
 * on a later camera screen, the contact screen or the update dialog. ConfigReader's check time,
 * interval and URL and FlowActivity's web-search switch are static, so the tests rely on
 * forgetConfig to reset them.
 */
package com.a9.flow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.a9.flow.FlowApplication;
import com.a9.flow.R;
import com.a9.flow.activities.CameraScreenTest;
import com.a9.flow.activities.ContactUsActivity;
import com.a9.flow.activities.FlowActivity;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The remote config, read by the camera screen's start from the stub server's config file.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigReaderTest extends CameraScreenTest {

    /**
     * Writes a private static field by reflection, since the tests need to reset state that has no
     * setter. getDeclaredField finds only fields declared on that class itself, so a renamed field
     * throws NoSuchFieldException and fails the teardown. The null receiver works because the
     * field is static, and a Boolean argument is unboxed into a boolean field.
     */
    private static void setStatic(Class<?> a_class, String a_name, Object a_value) throws Exception {
        Field f = a_class.getDeclaredField(a_name);
        f.setAccessible(true);
        f.set(null, a_value);
    }

    /**
     * Runs after every test, passed or failed, so the URL, forced check and reread time that one
     * test set are not what the next test's camera screen starts with.
     */
    @After
    public void forgetConfig() throws Exception {
        setStatic(ConfigReader.class, "s_configUrl", "https://config.example/xml/androidConfig.xml");
        setStatic(ConfigReader.class, "s_forceCheck", false);
        ConfigReader.setCheckTime(0);
        ConfigReader.setCheckInterval(DateUtils.HOUR_IN_MILLIS);
        setStatic(FlowActivity.class, "s_showWebSearch", false);
    }

    /**
     * Pointed at the stub once, the config is read again by a later start of the camera screen
     * once its reread time has come.
     */
    private FlowActivity startAfterConfigChange() throws Exception {
        final FlowActivity first = startCameraScreen();
        // The first camera screen only supplies the activity that changeConfig is given.
        ConfigReader.changeConfig(m_server.baseUrl() + "/config/androidConfig.xml", first);
        // A check time above zero shows that this read was recorded; resetting the dialogs any
        // earlier would let its dialog pass for the second start's.
        waitFor(() -> ConfigReader.getCheckTime() > 0);
        // Clears ShadowDialog's latest dialog so the wait below is met only by a dialog that the
        // second start shows.
        ShadowDialog.reset();
        // A check time of zero makes the reread due at once, so the second start reads the config
        // again.
        ConfigReader.setCheckTime(0);
        final FlowActivity second = startCameraScreen();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return second;
    }

    @Test
    public void startReadsTheContactDetailsForContactUs() throws Exception {
        startAfterConfigChange();
        FlowApplication app = (FlowApplication) RuntimeEnvironment.getApplication();
        assertEquals("feedback@example.org", app.getFeedbackEmailAddress());
        // 60 * 60 * 1000 is 3,600,000 ms, one hour.
        assertEquals(60 * 60 * 1000, ConfigReader.getCheckInterval());

        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        contact.callAmazonCustomerService(null);
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The plus sign of the number is expected percent-encoded as %2B in the tel: URI.
        assertEquals("tel:%2B1-555-0100", dial.getDataString());
        contact.emailAmazonCustomerService(null);
        assertEquals("https://contact.example.org/help", shadowOf(contact).getNextStartedActivity().getDataString());
    }

    @Test
    public void onlyANewerVersionIsAnnounced() throws Exception {
        FlowActivity activity = startAfterConfigChange();
        // Required version 1 is this version: no dialog, no exit. Recommended version 2 is newer.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Update available", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // Pressing item1 must not finish the camera screen.
        dialog.findViewById(R.id.item1).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aServerThatTakesTheConnectionButSendsNothingDoesNotHoldTheRead() throws Exception {
        FlowActivity activity = startCameraScreen();
        waitFor(() -> ConfigReader.getCheckTime() > 0);
        ConfigReader.setCheckTime(0);
        // Port 0 takes a free loopback port with a backlog of 1; the system completes the queued
        // connection without accept ever being called, so the read connects but never gets a byte
        // back. The check time only rises above zero again if the read gives up on its own, and
        // try-with-resources closes the socket only after that wait.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ConfigReader.changeConfig("http://127.0.0.1:" + stalled.getLocalPort() + "/config/androidConfig.xml", activity);
            waitFor(() -> ConfigReader.getCheckTime() > 0);
        }
    }

    /** Whether the word-search chooser, opened by the search action, offers a web search among its actions. */
    private static boolean chooserOffersWebSearch(FlowActivity a_activity) {
        // Opens search and its more menu; the latest dialog is then the chooser, and only its
        // second entry is compared with the web-search label.
        a_activity.onSearchRequested();
        a_activity.findViewById(R.id.more_button).performClick();
        Dialog actions = ShadowDialog.getLatestDialog();
        String webSearch = a_activity.getString(R.string.zxing_button_web_search);
        return webSearch.equals(((TextView) actions.findViewById(R.id.item2_text)).getText().toString());
    }

    @Test
    public void theConfigSwitchesWebSearchOnForLaterCameraScreens() throws Exception {
        FlowActivity first = startCameraScreen();
        // forgetConfig left s_showWebSearch false, so the first screen must not offer web search.
        assertFalse(chooserOffersWebSearch(first));

        ShadowDialog.reset();
        ConfigReader.changeConfig(m_server.baseUrl() + "/config/androidConfig.xml", first);
        // The dialog that the read brings marks that the new config has been applied.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // A camera screen started again (turned, or brought back from the menu) before the next read.
        assertTrue(chooserOffersWebSearch(startCameraScreen()));
    }
}
