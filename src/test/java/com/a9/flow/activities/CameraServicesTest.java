/*
 * Exercises the camera screen's features other than recognition: the history shelf built from
 * stored entries, the first-start intro and its place above the shelf, and the stuck message and
 * pause popup set off by runs of empty frames. It also covers the message view's drawing and the
 * match server URL changed from About. Each test starts a screen through the base class, so the
 * engine, preferences and stub server are fresh. Frames go straight into the shadow camera, and
 * waitFor polls for results that arrive asynchronously.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.cameralibrary.A9CameraPreview;
import com.a9.flow.R;
import com.a9.flow.fragments.SettingsFragment;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.util.ScanType;
import com.a9.flow.widgets.RotoTextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The camera screen's services: the history shelf, the intro, the pause popup, the stuck message
 * and the match server set in About's debug field.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraServicesTest extends CameraScreenTest {

    private static ViewGroup cameraFrame(Activity a_activity) {
        return (ViewGroup) a_activity.findViewById(R.id.camera_frame);
    }

    @Test
    public void shelfShowsTheLastTwentyItemsThenTheHistoryTile() throws Exception {
        // Twenty-one entries, one more than the shelf shows; the short sleep spaces their saving,
        // which makes their newest-first order fixed.
        for (int i = 1; i <= 21; i++) {
            ProductHistory.addText("shelf text " + i, "shelf text " + i, "Text", ScanType.QR_CODE);
            Thread.sleep(3);
        }
        final FlowActivity activity = startCameraScreen();
        final ViewGroup shelf = (ViewGroup) activity.findViewById(R.id.item_history_shelf);
        // The shelf fills asynchronously: twenty items plus the history tile make 21 children.
        waitFor(() -> shelf.getChildCount() == 21);

        // Twenty items, the newest first, then the tile that opens the history.
        assertEquals("shelf text 21", ((TextView) shelf.getChildAt(0).findViewById(R.id.shelf_item_text)).getText().toString());
        // Child 19 holds entry 2, so entry 1, the oldest, is left off.
        assertEquals("shelf text 2", ((TextView) shelf.getChildAt(19).findViewById(R.id.shelf_item_text)).getText().toString());
        // Child 20 is the tile, which opens the history screen.
        shelf.getChildAt(20).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A tap reopens the item as a locked popup over the camera.
        shelf.getChildAt(0).performClick();
        // Looked up inside the camera frame, where the reopened popup is placed.
        TextView popup = (TextView) cameraFrame(activity).findViewById(R.id.text_popup_text);
        assertTrue(popup.isShown());
        assertEquals("shelf text 21", popup.getText().toString());

        // A long press offers details, remove and cancel; remove takes the item off the shelf.
        shelf.getChildAt(0).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // item4 is hidden, leaving three choices for a text entry.
        assertEquals(View.GONE, dialog.findViewById(R.id.item4).getVisibility());
        // item2 removes the entry: the shelf drops to 20 children, the entry leaves the history
        // and its popup closes.
        dialog.findViewById(R.id.item2).performClick();
        waitFor(() -> shelf.getChildCount() == 20);
        assertFalse(ProductHistory.hasHistoryItem("shelf text 21"));
        assertFalse(popup.isShown());
    }

    @Test
    public void introShowsOnTheFirstStartOnlyWithItsControlsAboveTheShelf() throws Exception {
        // Passing false marks the intro as not yet shown, so this start shows it.
        FlowActivity first = startCameraScreen(false);
        View intro = cameraFrame(first).findViewById(R.id.intro_viewpager);
        assertTrue(intro.isShown());
        View startButton = first.findViewById(R.id.startButton);
        // Start stays hidden until the pager reaches page 2.
        assertEquals(View.GONE, startButton.getVisibility());
        ((ViewPager) intro).setCurrentItem(2, false);
        assertEquals(View.VISIBLE, startButton.getVisibility());
        // Start and the page dots lie whole above the shelf, and a tap there reaches Start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The 100 ms idle above lets layout run, so tops and window locations are real values.
        int shelfTop = first.findViewById(R.id.shelf_holder).getTop();
        int[] start = new int[2];
        startButton.getLocationInWindow(start);
        // A bottom edge at or above the shelf's top means no overlap.
        assertTrue(start[1] + startButton.getHeight() <= shelfTop);
        View dots = first.findViewById(R.id.pageIndicator);
        int[] dotsAt = new int[2];
        dots.getLocationInWindow(dotsAt);
        assertTrue(dotsAt[1] + dots.getHeight() <= shelfTop);
        View window = first.getWindow().getDecorView();
        float x = start[0] + startButton.getWidth() / 2f;
        float y = start[1] + startButton.getHeight() / 2f;
        // A real down and up pair through the decor view, not performClick, so the tap goes
        // through hit-testing and fails if another view takes it.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(intro.isShown());

        // Built with the preferences this test left after Start was tapped, so the intro must not
        // return.
        FlowActivity second = Robolectric.buildActivity(FlowActivity.class).setup().get();
        assertNull(cameraFrame(second).findViewById(R.id.intro_viewpager));
    }

    /** Gray frames, with nothing to find, through the camera preview. */
    private static void feedEmptyFrames(FlowActivity a_activity, int a_count) {
        Camera camera = cameraPreview(a_activity).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // 128 in every byte gives mid-grey Y and neutral chroma, a uniform frame with nothing to
        // find.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        ShadowCamera shadowCamera = Shadow.extract(camera);
        for (int i = 0; i < a_count; i++) {
            shadowCamera.invokePreviewCallback(frame);
        }
        // The looper idles only once, after the whole batch has been delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannerStuckShowsTheNotRecognizedMessageWhoseTapOpensHelp() throws Exception {
        FlowActivity activity = startCameraScreen();
        View message = activity.findViewById(R.id.stuckMessageTextView);
        // The message starts invisible, before any frames arrive.
        assertEquals(View.INVISIBLE, message.getVisibility());

        // A run of 150 empty frames is enough to set off the stuck message.
        feedEmptyFrames(activity, 150);
        assertEquals(View.VISIBLE, message.getVisibility());
        // Laid out and drawn at 480x48 by hand so it has bounds; the down event at its centre,
        // 240,24, is all that is sent before help is checked.
        message.layout(0, 0, 480, 48);
        message.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 48, android.graphics.Bitmap.Config.ARGB_8888)));
        message.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 24, 0));
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The message view on its own: made in code, it takes a text; given its text in the layout,
     * it measures it, so the centred band holds the text; off centre, the text follows the image.
     */
    @Test
    public void messageViewDrawsItsTextInsideItsBandAndAfterItsImage() throws Exception {
        FlowActivity activity = startCameraScreen();
        // A view made in code, without attributes, must accept a text.
        new RotoTextView(activity).setText("Item not recognized");

        // A 16sp text in a 48dp band with a 2dp gap after the image, given as layout attributes.
        RotoTextView message = new RotoTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rotoText, "Item not recognized").addAttribute(R.attr.rotoTextHeight, "16sp")
                .addAttribute(R.attr.rotoBackgroundSize, "48dp").addAttribute(R.attr.rotoDrawablePadding, "2dp").build());
        // A 40x40 image drawn before the text.
        message.setImage(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        message.setIsCentered(true);
        // Measured and laid out exactly at 480x48, so the drawing has a fixed band to fill.
        message.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        message.layout(0, 0, 480, 48);
        // band's right end, image's right end, text's left and right ends
        final float[] drawn = new float[4];
        // Records only the right end of the last rectangle, the right end of the last bitmap and
        // the ends of the last text; all other drawing is dropped.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(float a_left, float a_top, float a_right, float a_bottom, Paint a_paint) {
                drawn[0] = a_right;
            }

            @Override
            public void drawBitmap(Bitmap a_bitmap, float a_left, float a_top, Paint a_paint) {
                drawn[1] = a_left + a_bitmap.getWidth();
            }

            @Override
            public void drawText(String a_text, float a_x, float a_y, Paint a_paint) {
                drawn[2] = a_x;
                drawn[3] = a_x + a_paint.measureText(a_text);
            }
        };
        message.draw(canvas);
        // The text must start at or after the image's right end and end inside the band, with half
        // a pixel of rounding slack; the array is printed on failure.
        assertTrue(Arrays.toString(drawn), drawn[2] >= drawn[1] && drawn[3] <= drawn[0] + 0.5f);
        message.setIsCentered(false);
        message.draw(canvas);
        // Off centre only the order, image then text, is checked.
        assertTrue(Arrays.toString(drawn), drawn[2] >= drawn[1]);
    }

    @Test
    public void boredScannerPausesTheCameraUntilThePausePopupIsTapped() throws Exception {
        FlowActivity activity = startCameraScreen();
        A9CameraPreview preview = cameraPreview(activity);

        // 900 empty frames, six times the run that brought up the stuck message, make the scanner
        // pause the camera.
        feedEmptyFrames(activity, 900);
        View paused = cameraFrame(activity).findViewById(R.id.camera_paused);
        assertTrue(paused.isShown());
        // While paused, the preview holds no camera.
        assertNull(preview.getCamera());

        // Tapping the pause popup hides it and gives the preview its camera back.
        paused.performClick();
        assertFalse(paused.isShown());
        assertNotNull(preview.getCamera());
    }

    @Test
    public void aboutsDebugFieldShowsTheMatchServerAndTheNextCameraStartUsesTheOneTyped() throws Exception {
        // Starting a camera screen first stores the stub server URL in the preferences that About
        // reads.
        startCameraScreen();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View debugField = about.findViewById(R.id.debugChangeUrl);
        assertEquals(View.VISIBLE, debugField.getVisibility());
        debugField.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's view is the URL field, filled in with the current match server.
        EditText url = (EditText) shadowOf(dialog).getView();
        assertEquals(m_server.baseUrl(), url.getText().toString());

        // A second stub server on a free port provides the URL typed into the field.
        StubServer typed = StubServer.start(0);
        try {
            url.setText(typed.baseUrl());
            // Confirming stores the URL; a new camera screen is then set up so that its start uses
            // it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Robolectric.buildActivity(FlowActivity.class).setup();
            // Private image deletion, from the settings under About, goes to the match server.
            SettingsFragment settings = (SettingsFragment) about.getFragmentManager().findFragmentById(R.id.settings_frame);
            ((ListView) settings.getView().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
            // Only the typed server receives the private image deletion, which shows the new URL
            // took effect.
            waitFor(() -> !typed.deletedImageDevices().isEmpty());
            assertTrue(m_server.deletedImageDevices().isEmpty());
        } finally {
            // Stopped in finally, so its port is freed even when an assertion fails.
            typed.stop();
        }
    }
}
