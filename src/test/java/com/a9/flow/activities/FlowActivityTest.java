package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.a9.cameralibrary.A9CameraPreview;
import com.a9.flow.R;
import com.a9.flow.history.DatabaseHelper;
import com.a9.pisa.PISAManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.valrorel.android.engine.library.FSECameraActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class FlowActivityTest {

    @Before
    public void forgetStateOfPreviousTest() throws Exception {
        // The engine and the database helper are static; each test has a fresh application.
        FSECameraActivity.restartEngine();
        Field helper = DatabaseHelper.class.getDeclaredField("sDatabaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        // Product lookups go to this machine only (nothing listens there: the lookup fails).
        PISAManager.setFrontendURL("http://127.0.0.1:9");
    }

    private static FlowActivity startFromLauncher() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launcher);
        return Robolectric.buildActivity(FlowActivity.class, launcher).setup().get();
    }

    @Test
    public void startsOnTheCameraScreenWithAnEmptyShelf() {
        FlowActivity activity = startFromLauncher();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof A9CameraPreview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_shelf_placeholder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.item_history_shelf_parent).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.popup_frame)).getChildCount());
    }

    @Test
    public void barcodeInAPreviewFrameBecomesABarcodePopup() throws Exception {
        FlowActivity activity = startFromLauncher();
        A9CameraPreview preview = (A9CameraPreview) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Camera camera = preview.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();

        // NV21: the barcode drawn black on white in the Y plane, neutral chroma after it.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        BitMatrix code = new MultiFormatWriter().encode("4006381333931", BarcodeFormat.EAN_13, size.width * 3 / 4, size.height / 3);
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }

        ShadowCamera shadowCamera = Shadow.extract(camera);
        shadowCamera.invokePreviewCallback(frame);

        ViewGroup floating = (ViewGroup) activity.findViewById(R.id.popup_frame);
        long deadline = System.currentTimeMillis() + 5000;
        while (floating.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // The barcode's popup is a floating product popup.
        assertEquals(1, floating.getChildCount());
        assertNotNull(floating.getChildAt(0).findViewById(R.id.product_popup_main));
    }
}
