/*
 * Drives the camera screen end to end. Each test paints a preview frame in NV21: a blank field, a
 * barcode or QR code drawn by zxing, or a catalogue image turned to luma. It feeds the frame
 * through the shadow camera's preview callback while the main looper advances, then checks the
 * popup that appears, the history entry saved and the intent started when the popup is tapped. The
 * stub server from the base classes answers lookups, logo images, error reports and media. The
 * @Before step clears the static product cache and points the static logo URL at that server, and
 * @After puts the URL back.
 */
package com.a9.flow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.a9.cameralibrary.A9CameraPreview;
import com.a9.flow.R;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.popups.PopupManager;
import com.a9.flow.popups.ScProductPopup;
import com.a9.flow.util.AppPreferences;
import com.a9.flow.util.ErrorReportingUtil;
import com.a9.flow.util.ScanType;
import com.a9.pisa.cache.ProductCache;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.valrorel.android.engine.library.FSECameraActivity;
import com.valrorel.android.engine.library.errorreporting.FSEErrorReport;
import com.valrorel.android.engine.library.impl.servermatch.threads.LogoImageDownloadThread;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Each camera job from a frame the camera delivers to its popup, history entry and next screen,
 * with the engine stand-in and the stub server behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest extends CameraScreenTest {

    /**
     * Put back after each test, because the logo image URL is held statically and would otherwise
     * keep pointing later tests at this test's stub server.
     */
    private static final String DEFAULT_LOGO_URL = "https://api.example/glamservices/GLAMLogoAndImageMatch/logoIMDatabase/getImage";

    /**
     * The screen started for this test; a test that starts another screen replaces it so that
     * popups are looked up in the screen that is live.
     */
    private FlowActivity m_activity;
    /**
     * Camera of the live screen; a test that starts another screen must replace it, or frames
     * would reach the old screen's camera.
     */
    private Camera m_camera;
    private Camera.Size m_size;

    @Before
    public void startOnTheStubServer() throws Exception {
        // The product cache is static: emptied, so the products' track URLs are this test's server's.
        ((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ProductCache.class, "s_cache"), "m_cache")).clear();
        // Set before the screen starts, so any logo download the screen makes goes to this test's
        // stub server.
        LogoImageDownloadThread.setLogoImageURL(m_server.baseUrl() + "/logo/image");
        m_activity = startCameraScreen();
        // Read from the started screen, whose content holds the preview and its camera.
        m_camera = cameraPreview(m_activity).getCamera();
        m_size = m_camera.getParameters().getPreviewSize();
    }

    @After
    public void resetLogoUrl() {
        LogoImageDownloadThread.setLogoImageURL(DEFAULT_LOGO_URL);
    }

    // Frames: NV21 with the picture in the Y plane and neutral chroma.

    private byte[] blankFrame() {
        // NV21 holds a full-size Y plane followed by interleaved chroma at quarter resolution, so
        // the buffer is 1.5 times the pixel count: a 640x480 preview gives 307200 Y bytes plus
        // 153600 chroma bytes, 460800 in all.
        byte[] frame = new byte[m_size.width * m_size.height * 3 / 2];
        // Y at 255 paints the whole picture white, the field every code is drawn on.
        Arrays.fill(frame, 0, m_size.width * m_size.height, (byte) 255);
        // 128 is zero chroma, so the frame is grey-scale and only the Y plane carries the picture.
        Arrays.fill(frame, m_size.width * m_size.height, frame.length, (byte) 128);
        return frame;
    }

    private byte[] codeFrame(String a_text, BarcodeFormat a_format) throws Exception {
        return codeFrame(a_text, a_format, false);
    }

    /** Turned, a square code is drawn a quarter turn round, as a camera held sideways sees it. */
    private byte[] codeFrame(String a_text, BarcodeFormat a_format, boolean a_turned) throws Exception {
        byte[] frame = blankFrame();
        boolean square = a_format == BarcodeFormat.QR_CODE;
        // A QR code is square, two thirds of the height on each side; a linear code gets three
        // quarters of the width and a third of the height. On 640x480 that asks for a 320x320 QR
        // matrix or a 480x160 barcode.
        BitMatrix code = new MultiFormatWriter().encode(a_text, a_format, square ? m_size.height * 2 / 3 : m_size.width * 3 / 4,
                square ? m_size.height * 2 / 3 : m_size.height / 3);
        // Centres the matrix: a 320x320 code on 640x480 gives left 160 and top 80.
        int left = (m_size.width - code.getWidth()) / 2;
        int top = (m_size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Turned reads the matrix with x and y swapped and x mirrored, a quarter turn; the
                // indexing stays in range only for a square matrix, so only QR codes are drawn
                // turned.
                if (a_turned ? code.get(y, code.getWidth() - 1 - x) : code.get(x, y)) {
                    // Dark modules become Y 0, black on the white field; chroma stays neutral.
                    frame[(top + y) * m_size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    /** A catalogue image filling the frame, as the camera held close to it sees it. */
    private byte[] pictureFrame(String a_file) throws Exception {
        // The path is relative to the working directory of the test run.
        BufferedImage image = ImageIO.read(new File("stubs/pisa/images", a_file));
        byte[] frame = blankFrame();
        for (int y = 0; y < m_size.height; y++) {
            for (int x = 0; x < m_size.width; x++) {
                // Nearest-neighbour scaling: each frame pixel samples the image at the same
                // fraction of its width and height, so the image is stretched to fill the frame
                // whatever its aspect.
                int rgb = image.getRGB(x * image.getWidth() / m_size.width, y * image.getHeight() / m_size.height);
                // Luma with the BT.601 weights in thousandths: pure white gives
                // (299+587+114)*255/1000 = 255, pure red gives 76. The cast keeps the low eight
                // bits, so values above 127 are stored as negative bytes with the bit pattern a
                // camera would deliver.
                frame[y * m_size.width + x] = (byte) ((299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000);
            }
        }
        return frame;
    }

    /** Shows the frame to the camera until the condition holds (the engine tracks it meanwhile). */
    private void showUntil(byte[] a_frame, BooleanSupplier a_done) throws Exception {
        // Wraps the single frame so both overloads share one loop.
        showUntil(new byte[][] { a_frame }, a_done);
    }

    /** Shows the frames in turn, as a moving camera sees a code from one side then another. */
    private void showUntil(byte[][] a_frames, BooleanSupplier a_done) throws Exception {
        ShadowCamera camera = Shadow.extract(m_camera);
        // A 15-second wall-clock limit; the loop stops as soon as the condition holds, and the
        // assertion below reports a timeout if it never did.
        long deadline = System.currentTimeMillis() + 15000;
        for (int i = 0; !a_done.getAsBoolean() && System.currentTimeMillis() < deadline; i++) {
            // Frames cycle in order, so with two frames the engine sees them alternately.
            camera.invokePreviewCallback(a_frames[i % a_frames.length]);
            // Advances the paused main looper by 300 ms of virtual time, so posted UI work and
            // delayed callbacks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // A real pause gives background threads time to finish work, which advancing the
            // looper alone does not give them.
            Thread.sleep(30);
        }
        assertTrue("timed out", a_done.getAsBoolean());
    }

    private View popup() {
        ViewGroup floating = (ViewGroup) m_activity.findViewById(R.id.popup_frame);
        // Null when nothing floats, so conditions can poll before any popup exists.
        return floating.getChildCount() == 0 ? null : floating.getChildAt(0);
    }

    private BooleanSupplier textShown(final int a_id) {
        // Evaluated afresh on each call: the view must exist, be visible and hold non-empty text,
        // so a popup already showing before its data arrives does not count.
        return () -> popup() != null && popup().getVisibility() == View.VISIBLE && popup().findViewById(a_id) != null
                && ((TextView) popup().findViewById(a_id)).getText().length() > 0;
    }

    private String text(int a_id) {
        return ((TextView) popup().findViewById(a_id)).getText().toString();
    }

    private Intent nextActivity() {
        // Takes the intent most recently started and not yet read; each call consumes one, so
        // tests that tap twice read twice.
        return shadowOf(m_activity).getNextStartedActivity();
    }

    @Test
    public void barcodeShowsItsProductSavesItAndOpensItsPage() throws Exception {
        // Waits for the history entry as well as the title, because the entry is saved separately
        // and may land after the popup shows.
        showUntil(codeFrame("0012345678905", BarcodeFormat.EAN_13), () -> textShown(R.id.product_popup_title).getAsBoolean()
                && ProductHistory.hasHistoryItem("B0STUB0001"));

        assertEquals("Nordwind Studio Headphones, Black", text(R.id.product_popup_title));
        ProductHistory<?> saved = ProductHistory.getHistoryItem("B0STUB0001");
        assertEquals(ScanType.BARCODE, saved.getScanType());
        // The saved entry carries a thumbnail as well as its scan type.
        assertNotNull(saved.getThumbnail());

        popup().findViewById(R.id.product_popup_product).performClick();
        Intent page = nextActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The product page URL carries the product's ASIN and the barcode ref tag.
        assertTrue(page.getStringExtra(m_activity.getString(R.string.extraUrl)).contains("/dp/B0STUB0001/ref=vs_fl_app_ap_bc"));
    }

    /** A second camera screen started before the first one stops keeps the engine they share. */
    @Test
    public void barcodeShowsOnACameraScreenStartedOverTheFirst() throws Exception {
        // Follows Android's order when one activity starts over another: the first pauses, the
        // second is created and resumed, and only then does the first stop.
        ActivityController<FlowActivity> first = m_cameraScreen;
        first.pause();
        m_activity = startCameraScreen();
        // Replaced so that frames reach the second screen's camera; the test then passes only if
        // stopping the first screen leaves the shared engine working.
        m_camera = cameraPreview(m_activity).getCamera();
        first.stop();

        showUntil(codeFrame("0012345678905", BarcodeFormat.EAN_13), textShown(R.id.product_popup_title));
    }

    @Test
    public void unknownBarcodeSaysSo() throws Exception {
        // The popup's error text must echo the code it was given.
        showUntil(codeFrame("4006381333931", BarcodeFormat.EAN_13), textShown(R.id.product_popup_error));

        assertTrue(text(R.id.product_popup_error).contains("4006381333931"));
    }

    @Test
    public void supplementalBarcodeShowsItsItemAndSearchesItsTitle() throws Exception {
        // Waits for the saved entry too, since saving and showing happen separately.
        showUntil(codeFrame("5012345678900", BarcodeFormat.EAN_13), () -> textShown(R.id.sc_product_popup_title).getAsBoolean()
                && ProductHistory.hasHistoryItem("SC0000001"));

        assertEquals("Corner Shop Oat Biscuits", text(R.id.sc_product_popup_title));
        assertEquals(ScanType.SUPPLEMENTAL_CATALOG, ProductHistory.getHistoryItem("SC0000001").getScanType());

        // Two taps on one popup, each read with its own nextActivity call, because every call
        // consumes one started intent.
        popup().findViewById(R.id.sc_product_details_selectable).performClick();
        assertEquals(ScProductDetailsActivity.class.getName(), nextActivity().getComponent().getClassName());
        popup().findViewById(R.id.search_sc_title_layout).performClick();
        Intent search = nextActivity();
        assertEquals(NewSearchActivity.class.getName(), search.getComponent().getClassName());
        // The search is seeded with the item's title.
        assertEquals("Corner Shop Oat Biscuits", search.getStringExtra("intent_extra_search_terms"));
    }

    /**
     * Items looked up by their SKUs: the first is the popup's, only the others are kept as its
     * alternates; an answer with no supplemental item shows the error dialog.
     */
    @Test
    public void supplementalItemsLookedUpKeepTheOthersAsAlternatesAndNoneSaysSo() throws Exception {
        PopupManager manager = popupManager(m_activity);
        // Built directly, not from a frame, with fixed arguments; the test then waits for the
        // looked-up items to be saved.
        new ScProductPopup(manager, new PointF(100, 100), "5012345678900", 5, true, true, "fse-5")
                .setProductSKUs(Arrays.asList("SC0000001", "SC0000002"));
        // Blank frames hold nothing to recognise; they only keep the looper and the engine turning
        // until the first item is saved.
        showUntil(blankFrame(), () -> ProductHistory.hasHistoryItem("SC0000001"));
        // The second SKU is kept as the first item's alternate, and the first is not among its own
        // alternates.
        assertEquals("SC0000002", ProductHistory.getHistoryItem("SC0000001").getAlternateAsins());

        // B0STUB0001 is the regular product scanned elsewhere in this class, so the answer holds
        // no supplemental item and the error dialog must appear.
        new ScProductPopup(manager, null, null, 6, false, false, null).setProductSKUs(Arrays.asList("B0STUB0001"));
        showUntil(blankFrame(), () -> ShadowDialog.getLatestDialog() != null);
    }

    /** The white headphones' cover, and not the black ones' much like it, gives the white pair. */
    @Test
    public void coverShowsTheProductWhoseCoverItIs() throws Exception {
        // Also waits for the white pair's history entry, which is saved separately from the popup.
        showUntil(pictureFrame("B0STUB0002-1.jpg"), () -> textShown(R.id.product_popup_title).getAsBoolean()
                && ProductHistory.hasHistoryItem("B0STUB0002"));

        assertEquals("Nordwind Studio Headphones, White", text(R.id.product_popup_title));
        assertEquals(ScanType.IMAGE_SEARCH, ProductHistory.getHistoryItem("B0STUB0002").getScanType());

        popup().findViewById(R.id.product_popup_product).performClick();
        // Only the ref tag's prefix is checked for an image match.
        assertTrue(nextActivity().getStringExtra(m_activity.getString(R.string.extraUrl)).contains("/dp/B0STUB0002/ref=vs_fl_app_ap_"));
    }

    @Test
    public void qrCodeShowsItsTextSavesItAndOpensItsDetails() throws Exception {
        String url = "http://example.org/flow";
        // A QR code's history key is its text, so the URL itself is looked up.
        showUntil(codeFrame(url, BarcodeFormat.QR_CODE), () -> textShown(R.id.text_popup_text).getAsBoolean()
                && ProductHistory.hasHistoryItem(url));

        assertEquals(url, text(R.id.text_popup_text));
        assertEquals(ScanType.QR_CODE, ProductHistory.getHistoryItem(url).getScanType());

        popup().findViewById(R.id.text_popup_text_content).performClick();
        Intent details = nextActivity();
        assertEquals(QrcodeDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the decoded text unchanged.
        assertEquals(url, details.getStringExtra(m_activity.getString(R.string.extraQR)));
    }

    @Test
    public void flowconfigQrCodeReadsTheConfigFromItsUrl() throws Exception {
        // Counts requests for the config file; a config command shows no popup, so a read on the
        // server is the only sign that it was acted on.
        final AtomicInteger reads = new AtomicInteger();
        m_server.handle("/qrconfig.xml", exchange -> {
            reads.incrementAndGet();
            StubServer.send(exchange, 200, "text/xml", "<config></config>".getBytes("UTF-8"));
        });

        // The code holds the stub's port, so it differs each run; zxing misses a few such codes
        // (about 3 in 1000) drawn one way, and reads those drawn turned.
        String command = "flowconfig:" + m_server.baseUrl() + "/qrconfig.xml";
        // Alternating the upright and turned drawings lets the read succeed whichever one zxing
        // decodes.
        showUntil(new byte[][] { codeFrame(command, BarcodeFormat.QR_CODE), codeFrame(command, BarcodeFormat.QR_CODE, true) },
                () -> reads.get() > 0);

        // A command, not a code to show.
        assertEquals(null, popup());
    }

    @Test
    public void logoShowsItsBrandWithItsLogoAndOpensBrandDetails() throws Exception {
        // Waits until the brand text, the saved entry with its thumbnail and the visible logo
        // image are all present; the logo comes from the stub server through the URL set in
        // @Before.
        showUntil(pictureFrame("logo-calla.jpg"), () -> textShown(R.id.brand_string_header).getAsBoolean()
                && ProductHistory.hasHistoryItem("Calla") && ProductHistory.getHistoryItem("Calla").getThumbnail() != null
                && popup().findViewById(R.id.brand_logo_imageview).getVisibility() == View.VISIBLE);

        assertEquals("Calla", text(R.id.brand_string_header));
        assertEquals(ScanType.LOGO, ProductHistory.getHistoryItem("Calla").getScanType());

        popup().findViewById(R.id.brand_popup_main).performClick();
        Intent details = nextActivity();
        assertEquals(BrandDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The brand details screen receives the brand name and the thumbnail bytes.
        assertEquals("Calla", details.getStringExtra("intent_extra_brand_string"));
        assertNotNull(details.getByteArrayExtra("intent_extra_thumbnail"));
    }

    @Test
    public void errorReportIconSendsTheReportOrOpensTheReportScreen() throws Exception {
        // Also waits until the report icon has a click listener, which the title's presence alone
        // does not ensure.
        showUntil(codeFrame("0012345678905", BarcodeFormat.EAN_13), () -> textShown(R.id.product_popup_title).getAsBoolean()
                && popup().findViewById(R.id.product_popup_error_reporting).hasOnClickListeners());

        popup().findViewById(R.id.product_popup_error_reporting).performClick();
        // item1 of the report dialog sends the report to the match server straight away.
        ShadowDialog.getLatestDialog().findViewById(R.id.item1).performClick();
        // Blank frames keep the looper turning until the stub records the report.
        showUntil(blankFrame(), () -> !m_server.matchService().errorReports().isEmpty());
        assertEquals("B0STUB0001", m_server.matchService().errorReports().get(0).get("asin"));
        // The code reads as its UPC-A form.
        assertEquals("012345678905", m_server.matchService().errorReports().get(0).get("barcode"));

        popup().findViewById(R.id.product_popup_error_reporting).performClick();
        // item2 of the same dialog opens the report screen instead, carrying the product's ASIN.
        ShadowDialog.getLatestDialog().findViewById(R.id.item2).performClick();
        Intent screen = nextActivity();
        assertEquals(ErrorReportingActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("B0STUB0001", screen.getStringExtra("asin"));
    }

    /** A report to a server that takes it and never answers gives up, so the next one goes out. */
    @Test
    public void errorReportGoesOutAfterOneThatTheServerNeverAnswered() throws Exception {
        // A report built by hand with a 4x4 decode frame of 16 bytes, so no scan is needed.
        ErrorReportingUtil.ErrorReport report = new ErrorReportingUtil.ErrorReport("1", null, "012345678905", "B0STUB0001", null, null, 0);
        report.setDecodeFrame(new FSEErrorReport.DecodeFrame(new byte[16], 4, 4, false));
        // Bound to a free loopback port with a backlog of one; it accepts the connection but never
        // writes, so the first report hangs waiting for an answer.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // If no report connects within five seconds, accept throws and the test fails.
            stalled.setSoTimeout(5000);
            // The URL is changed while the screen is paused and the engine restarted, so the
            // resumed screen's engine uses the stalled socket.
            m_cameraScreen.pause();
            FSECameraActivity.restartEngine();
            AppPreferences.getInstance().setCurrentImageMatchServerUrl("http://127.0.0.1:" + stalled.getLocalPort());
            m_cameraScreen.resume();
            FlowActivity.sendErrorReportToFse(report);
            // Holding the accepted socket open and silent keeps the first report pending while the
            // second is sent to the stub server.
            try (Socket first = stalled.accept()) {
                m_cameraScreen.pause();
                FSECameraActivity.restartEngine();
                AppPreferences.getInstance().setCurrentImageMatchServerUrl(m_server.baseUrl());
                m_cameraScreen.resume();
                FlowActivity.sendErrorReportToFse(report);
                // Polls at most 150 times 100 ms, 15 seconds, for the stub to record the second
                // report; the assertion below fails if it never arrives.
                for (int i = 0; i < 150 && m_server.matchService().errorReports().isEmpty(); i++) {
                    Thread.sleep(100);
                }
            }
        }
        assertEquals("B0STUB0001", m_server.matchService().errorReports().get(0).get("asin"));
    }

    @Test
    public void audioTrackPlaysInThePopup() throws Exception {
        // This code resolves to an item with audio tracks, whose popup shows a track title.
        showUntil(codeFrame("9780143007234", BarcodeFormat.EAN_13), textShown(R.id.audio_title));
        assertEquals("Introduction", text(R.id.audio_title));
        // The host's player knows the served track.
        String track = m_server.mediaUrl("simple-suppers-1.wav");
        // Registers the track with Robolectric's media player shadow, with a 2000 ms duration and
        // a 0 ms preparation delay, so the shadow player knows how to prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(2000, 0));
        final AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
        // Captures the shadow of whichever player the popup creates, for the state checks below.
        ShadowMediaPlayer.setCreateListener((a_player, a_shadow) -> player.set(a_shadow));
        // Playing locks the popup, which moves it over the camera view.
        View popup = popup();

        ((View) popup.findViewById(R.id.audio_title).getParent()).performClick();
        // Lets the zero-delay preparation and the start run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(DataSource.toDataSource(track), player.get().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
        // The stop button being visible shows that the row switched to its playing state.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.audio_stop_button).getVisibility());
    }

    /** The rows of the popup's two tracks (a separator between them), the first known to the host's player. */
    private ViewGroup twoTrackRows(AtomicReference<ShadowMediaPlayer> a_player) throws Exception {
        // Only the first track's media info is registered here; the second is left for each test
        // to arrange.
        showUntil(codeFrame("9780143007234", BarcodeFormat.EAN_13), textShown(R.id.audio_title));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_server.mediaUrl("simple-suppers-1.wav")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((a_created, a_shadow) -> a_player.set(a_shadow));
        // Its children are the first track's row at 0, a separator at 1 and the second track's row
        // at 2.
        return (ViewGroup) popup().findViewById(R.id.popup_audio_content);
    }

    /** A track that cannot be opened shows its play button again, and the other track then plays. */
    @Test
    public void audioTrackPlaysAfterAnotherFailedToOpen() throws Exception {
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
        ViewGroup rows = twoTrackRows(player);
        View second = rows.getChildAt(2);
        // Makes setting the second track's source throw, so that track fails to open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(m_server.mediaUrl("simple-suppers-2.wav")), new IOException("unreachable"));

        second.performClick();
        // Checked straight after the tap: the failed open puts the row back to its play button.
        assertEquals(View.VISIBLE, second.findViewById(R.id.audio_play_button).getVisibility());
        rows.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The first track, tapped after the failure, still reaches STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
    }

    /** A track still preparing when the camera screen pauses does not stop later plays. */
    @Test
    public void audioTrackPlaysAfterAPauseWhileItPrepared() throws Exception {
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
        View first = twoTrackRows(player).getChildAt(0);

        // The first tap starts preparing; the pause and resume come before the looper has run, so
        // they happen while the track is still preparing.
        first.performClick();
        m_cameraScreen.pause().resume();
        // The second tap must still lead to a started player once the looper runs.
        first.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
    }

    @Test
    public void videoPlaysInThePopupWithTheCameraOff() throws Exception {
        // Waits for the video thumbnail instead of a text.
        showUntil(codeFrame("0012345678929", BarcodeFormat.EAN_13), () -> popup() != null && popup().findViewById(R.id.video_img) != null);
        // Kept before the tap, because the same preview view gives up its camera and takes it
        // back.
        A9CameraPreview preview = cameraPreview(m_activity);
        View popup = popup();

        popup.findViewById(R.id.video_img).performClick();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.video_player).getVisibility());
        // While the video plays, the preview holds no camera.
        assertNull(preview.getCamera());

        popup.findViewById(R.id.video_stop).performClick();
        assertEquals(View.GONE, popup.findViewById(R.id.video_player).getVisibility());
        // Stopping the video gives the preview its camera back.
        assertNotNull(preview.getCamera());
    }
}
