/*
 * Launches the app in a Robolectric test against a local stub server and saves what the first
 * screen draws. Order matters: both server URLs are set before the activity's lifecycle runs, and
 * the main looper is drained before the screenshot so posted work has finished.
 */
package com.a9.flow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.a9.flow.activities.FlowActivity;
import com.a9.flow.util.AppPreferences;
import com.a9.pisa.PISAManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Starts the app as its host would: the stub server for the remote services, the app's settings
 * pointed at it, then the launcher intent of the manifest under Robolectric; saves a screenshot of
 * the screen it shows. Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        // Set before the activity exists, so PISA requests made during startup target the stub.
        PISAManager.setFrontendURL(server.baseUrl());

        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<FlowActivity> controller = Robolectric.buildActivity(FlowActivity.class, launcher);
        // controller.get() gives the activity before setup runs onCreate, so this preference is
        // written before any lifecycle method runs.
        AppPreferences.getInstance(controller.get()).setCurrentImageMatchServerUrl(server.baseUrl());
        FlowActivity activity = controller.setup().get();
        // Runs the work posted to the main thread during startup, so the screen is complete before
        // it is drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes draw render real pixels into this bitmap.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/flow-start.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot of the start screen: " + file);
        server.stop();
    }
}
