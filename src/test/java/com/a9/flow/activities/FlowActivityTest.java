package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.a9.cameralibrary.A9CameraPreview;
import com.a9.flow.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class FlowActivityTest extends CameraScreenTest {

    @Test
    public void startsOnTheCameraScreenWithAnEmptyShelf() {
        FlowActivity activity = startCameraScreen();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof A9CameraPreview);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_shelf_placeholder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.item_history_shelf_parent).getVisibility());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.popup_frame)).getChildCount());
    }

    @Test
    public void barcodeInAPreviewFrameShowsItsProduct() throws Exception {
        FlowActivity activity = startCameraScreen();
        Camera camera = cameraPreview(activity).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();

        // NV21: the barcode drawn black on white in the Y plane, neutral chroma after it.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        BitMatrix code = new MultiFormatWriter().encode("0012345678905", BarcodeFormat.EAN_13, size.width * 3 / 4, size.height / 3);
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

        // The engine answers on the main looper; the catalogue lookup answers from Volley's threads.
        ViewGroup floating = (ViewGroup) activity.findViewById(R.id.popup_frame);
        long deadline = System.currentTimeMillis() + 10000;
        while (!hasTitle(floating) && System.currentTimeMillis() < deadline) {
            // The camera keeps delivering the frame; the popup comes with the barcode search's answer.
            shadowCamera.invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // One floating product popup, where the engine tracks the code, with the catalogue's product.
        assertEquals(1, floating.getChildCount());
        View popup = floating.getChildAt(0);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Nordwind Studio Headphones, Black",
                ((TextView) popup.findViewById(R.id.product_popup_title)).getText().toString());
    }

    /** A popup shown (on the engine's next track) with its product's title. */
    private static boolean hasTitle(ViewGroup a_floating) {
        if (a_floating.getChildCount() == 0 || a_floating.getChildAt(0).getVisibility() != View.VISIBLE) {
            return false;
        }
        TextView title = (TextView) a_floating.getChildAt(0).findViewById(R.id.product_popup_title);
        return title != null && title.getText().length() > 0;
    }
}
