/*
 * Base class that starts the camera screen against the stub server. Before each test it restarts
 * the static engine and drops the static preferences singleton. startCameraScreen then builds the
 * activity from the launcher intent, sets the match server URL and the intro flag in the
 * preferences, and only then runs the activity through setup. Subclasses reach the preview and the
 * popup manager of the started screen through the helpers here.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.a9.cameralibrary.A9CameraPreview;
import com.a9.flow.popups.PopupManager;
import com.a9.flow.util.AppPreferences;
import com.valrorel.android.engine.library.FSECameraActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the camera screen tests: besides the stub server and a fresh history database, a fresh
 * engine and preferences (both static; each test has a fresh application).
 */
public abstract class CameraScreenTest extends StubServerActivityTest {

    /** The camera screen last started, to take it through later changes. */
    protected ActivityController<FlowActivity> m_cameraScreen;

    @Before
    public void freshEngineAndPreferences() throws Exception {
        FSECameraActivity.restartEngine();
        forgetPreferences();
    }

    @After
    public void forgetPreferences() throws Exception {
        // Also called from the @Before step; nulling the singleton makes the next getInstance
        // build preferences anew for this test's application.
        Field preferences = AppPreferences.class.getDeclaredField("s_theInstance");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    /** The camera screen from the launcher, past the first start: no intro over the camera. */
    protected FlowActivity startCameraScreen() {
        return startCameraScreen(true);
    }

    /**
     * The camera screen from the launcher, its match servers set to the stub server as About's
     * debug field sets them.
     */
    protected FlowActivity startCameraScreen(boolean a_showedIntro) {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launcher);
        m_cameraScreen = Robolectric.buildActivity(FlowActivity.class, launcher);
        // Set after the activity is built but before setup, so its creation already sees the stub
        // server URL and the intro flag; this first call with a context builds the singleton that
        // the no-argument calls return.
        AppPreferences.getInstance(m_cameraScreen.get()).setCurrentImageMatchServerUrl(m_server.baseUrl());
        AppPreferences.getInstance().setShowedIntro(a_showedIntro);
        // setup takes the activity through creation to resume, after which its views exist.
        return m_cameraScreen.setup().get();
    }

    /** The camera preview, first in the camera screen's content. */
    protected static A9CameraPreview cameraPreview(Activity a_activity) {
        // The cast fails if the preview stops being the content's first child.
        return (A9CameraPreview) ((ViewGroup) a_activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The camera screen's popup manager, which it keeps to itself. */
    protected static PopupManager popupManager(FlowActivity a_activity) {
        // Read by reflection from the private field, so renaming that field breaks every caller.
        return ReflectionHelpers.getField(a_activity, "m_popupManager");
    }
}
