/*
 * Stands in for the native recognition engine (FlowStateEngine and its JNI library), in plain
 * Java. Barcodes, QR codes and Data Matrix codes are decoded here from the frame's Y plane with
 * zxing. Image match, logos and text go to the match servers FlowStateEngineIO names: the frame
 * is posted as a gray PNG and the answer turned into results (exchange format below). Results
 * reach the FlowStateEngineInterface on the main thread, then didReceiveTrack on every frame the
 * object is still seen (decoded again, or for server matches a frame that still looks the same)
 * and didReceiveTrackFail once it is gone. Frames that gave a result are kept for getDecodeFrame.
 * A stretch of processed frames with nothing in view gives didReceiveScannerStuck, a longer one
 * didReceieveScannerBoring.
 *
 * Match request: POST multipart/form-data with username, authtoken, ts, application, clientId,
 * clientVersion, clientDevice, clientDeviceId, modules (comma list of imagematch, logo, text),
 * width, height, and the part "file" (image.png, image/png), the frame's Y plane.
 * Match answer: JSON {"status":"SUCCESS", "queryId":..., "results":[{...}], and for text
 * optionally "alnum":[...], "unparsed":[...], "imageURL":...}. A result has "type" (ASIN or UCSKU
 * for image match, LOGO, or a text type: PHONE, URL, EMAIL, BRAND, MODELNUM, NOUN, RSAS),
 * optionally "box":[left, top, right, bottom] in frame pixels, and per type: "id" and
 * "alternatives":[ids] (ASIN, UCSKU); "brandDisplayName", "brandFilterName", "imageName",
 * "directoryName" (LOGO); "text", "query" and "asins":[ids] (text types).
 * A text answer may also hold a text canvas, "canvas":{"layoutText":..., "elements":[{"type",
 * "text", "box"}] (its phones, URLs and e-mails), and for a business card "contact":{"firstname",
 * "lastname", "company", "title", "street", "city", "phones":[...], "emails":[...], "urls":[...]}}:
 * it is reported with didUpdateActiveTextCanvasScaled, didUpdateTextCanvas and didDecodeTextCanvas, then
 * didTrackTextCanvas while it is seen and didStopTrackingTextCanvas once it is gone.
 */
package com.valrorel.android.engine.library;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.a9.vs.mobile.library.impl.jni.ObjectInfo;
import com.a9.vs.mobile.library.impl.jni.Point2f;
import com.a9.vs.mobile.library.impl.jni.ServerResponse;
import com.a9.vs.mobile.library.impl.jni.VectorOfPoint2f;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.valrorel.android.engine.library.errorreporting.ErrorReportingCallback;
import com.valrorel.android.engine.library.errorreporting.FSEErrorReport;
import com.valrorel.android.engine.library.impl.servermatch.ClientDeviceInfo;
import com.valrorel.android.engine.library.impl.servermatch.HttpManagerInterface;
import com.valrorel.android.engine.library.impl.servermatch.MultipartFormOutputStream;
import com.valrorel.android.engine.library.impl.servermatch.StreamHelper;
import com.valrorel.android.engine.library.impl.servermatch.threads.ErrorReporting;
import com.valrorel.android.engine.library.impl.servermatch.threads.FlowServerRequestThread;
import com.valrorel.android.engine.library.impl.servermatch.threads.LogoImageDownloadThread;
import com.valrorel.android.engine.library.impl.servermatch.threads.ThreadPoolManagerInterface;
import com.valrorel.android.engine.library.objectinfo.FlowBarcodeObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowDataMatrixObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowImageMatchObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowLogoMatchObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowQrCodeObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo;
import com.valrorel.android.engine.library.objectinfo.FlowTextObjectInfo;
import com.valrorel.android.engine.models.FlowStateEngineIO;
import com.valrorel.android.engine.models.GLAMLogoImageRequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * process, the lifecycle calls and handleMatchResponse are synchronized on the engine, so the
 * camera thread and request threads share mTracked, mPending, mFrames and the counters under one
 * lock, while every listener call is queued to the main looper. Barcode and QR modules must be
 * added before start, which builds the zxing reader from them. Each process call decodes and
 * refreshes tracked objects, ages the unseen ones, and sends one frame for server matching only
 * when nothing was decoded or matched, no request is pending and the interval has passed.
 * Responses find their frame by request id; after stop, mPending is empty and they are dropped.
 */
public class FlowStateEngine implements HttpManagerInterface, ThreadPoolManagerInterface {

    private static final String TAG = FlowStateEngine.class.getSimpleName();

    public enum FlowObjectModule {
        BARCODE,
        QRCODE,
        IMAGEMATCH,
        TEXT,
        LOGO
    }

    private static final int MIN_IMAGE_HEIGHT = 240;
    private static final int MAX_IMAGE_HEIGHT = 720;
    /** Frames an object may go unseen before it counts as gone. */
    private static final int LOST_AFTER_FRAMES = 10;
    /** Frames kept for getDecodeFrame. */
    private static final int MAX_KEPT_FRAMES = 40;
    /** A frame whose 8x8 mean hash differs in at most this many bits still shows the same scene. */
    private static final int SAME_SCENE_BITS = 12;
    private static final long MATCH_INTERVAL_MS = 2000L;
    private static final int MATCH_CONNECT_TIMEOUT_MS = 3000;
    private static final int MATCH_READ_TIMEOUT_MS = 15000;
    private static final int DARK_MEAN = 30;
    private static final int DARK_FRAMES = 30;
    /** Processed frames with nothing in view before the scanner counts as stuck (5 s at 30 fps). */
    private static final int STUCK_FRAMES = 150;
    /** And before it counts as bored (30 s at 30 fps). */
    private static final int BORED_FRAMES = 900;

    private Context mContext;
    private FlowStateEngineInterface mListener;
    private FlowStateEngineIO mIO;
    private ClientDeviceInfo mDeviceInfo;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<FlowObjectModule> mModules = EnumSet.noneOf(FlowObjectModule.class);
    private boolean mIsRunning = false;
    private boolean mIsPaused = false;
    /** Reads the codes of the modules added before start; null when none is added. */
    private MultiFormatReader mReader;

    private int mLastSerial = 0;
    /** Objects in view, by what identifies them (decoded text, or the server request's frame). */
    private final Map<String, TrackedObject> mTracked = new LinkedHashMap<String, TrackedObject>();
    private final Map<String, FSEErrorReport.DecodeFrame> mFrames =
            new LinkedHashMap<String, FSEErrorReport.DecodeFrame>(MAX_KEPT_FRAMES, 0.75f, true) {
                private static final long serialVersionUID = 1L;
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, FSEErrorReport.DecodeFrame> eldest) {
                    return size() > MAX_KEPT_FRAMES;
                }
            };
    /** Server requests in flight, by the unique id of the frame they carry. */
    private final Map<String, PendingFrame> mPending = new HashMap<String, PendingFrame>();
    private final Map<String, Thread> mRunningThreads = new HashMap<String, Thread>();
    /** So the first frame may be sent at once, however early after boot it comes. */
    private long mLastMatchRequestTime = -MATCH_INTERVAL_MS;
    private int mDarkFrames = 0;
    private int mEmptyFrames = 0;

    private FlowStateEngineMetrics mMetrics = new FlowStateEngineMetrics();
    private boolean mIsEventLogging = false;
    private final List<String> mEventLog = new ArrayList<String>();

    private static class TrackedObject {
        int serial;
        int missedFrames;
        /** Scene hash and place for server matches; decoded objects are found again by decoding. */
        Long sceneHash;
        ArrayList<PointF> verts;
        /** Set for a text canvas, which is tracked through the text-canvas callbacks. */
        FlowTextCanvasInfo canvas;
    }

    private static class PendingFrame {
        String uniqueId;
        byte[] gray;
        int width;
        int height;
        int rotation;
        long sceneHash;
        /** The gray frame as a PNG, as sent. */
        byte[] png;
    }

    public FlowStateEngine(Context context, FlowStateEngineInterface listener, FlowStateEngineIO engineIO) {
        mContext = context;
        mListener = listener;
        mIO = engineIO;
        mDeviceInfo = new ClientDeviceInfo();
        mDeviceInfo.setKey(engineIO.getUsername());
        mDeviceInfo.setSecret(engineIO.getSecret());
        mDeviceInfo.setApplication(engineIO.getApplication());
        mDeviceInfo.setClientDeviceId(engineIO.getClientDeviceID());
        mDeviceInfo.setClientId(engineIO.getClientSessionID());
        mDeviceInfo.setClientVersion(engineIO.getClientVersion());
    }

    /** Nothing native to load. */
    public boolean didLibrariesLoad() {
        return true;
    }

    public synchronized void addFlowObjectModule(FlowObjectModule module) {
        mModules.add(module);
    }

    public synchronized void start(FlowStateEngineInterface listener) {
        mListener = listener;
        mIsRunning = true;
        mIsPaused = false;
        mEmptyFrames = 0;
        mReader = newReader();
    }

    /**
     * Stops processing, drops requests in flight and reports every object in view as gone.
     */
    public synchronized void stop() {
        mIsRunning = false;
        for (Thread t : mRunningThreads.values()) {
            if (t instanceof FlowServerRequestThread) {
                ((FlowServerRequestThread) t).cancel();
            }
        }
        mRunningThreads.clear();
        mPending.clear();
        for (TrackedObject o : mTracked.values()) {
            postTrackFail(o);
        }
        mTracked.clear();
    }

    public synchronized void pause() {
        mIsPaused = true;
    }

    public synchronized void resume() {
        mIsPaused = false;
        mEmptyFrames = 0;
    }

    public int getMinImageHeight() {
        return MIN_IMAGE_HEIGHT;
    }

    public int getMaxImageHeight() {
        return MAX_IMAGE_HEIGHT;
    }

    /**
     * Where saveEventLog writes by default when the IO asked for a log file; else null.
     */
    public File getLogFile() {
        return mIO.isUseLogFile() ? new File(mContext.getCacheDir(), "fse_events.log") : null;
    }

    /**
     * There is no engine metrics server: the metrics are logged and stay for getAndClearMetrics.
     */
    public synchronized void sendFSEMetrics() {
        Log.i(TAG, "counters " + mMetrics.getCounters() + " timing " + mMetrics.getTiming());
    }

    public synchronized FlowStateEngineMetrics getAndClearMetrics(boolean clear) {
        FlowStateEngineMetrics metrics = mMetrics;
        if (clear) {
            mMetrics = new FlowStateEngineMetrics();
        }
        return metrics;
    }

    public synchronized void enableEventLogging() {
        mIsEventLogging = true;
    }

    public synchronized void saveEventLog(String filePath) throws IOException {
        FileWriter writer = new FileWriter(filePath);
        try {
            for (String line : mEventLog) {
                writer.write(line);
                writer.write('\n');
            }
        } finally {
            writer.close();
        }
    }

    private void logEvent(String event) {
        if (mIsEventLogging) {
            mEventLog.add(System.currentTimeMillis() + " " + event);
        }
        if (mIO.isPrintToScreen()) {
            Log.d(TAG, event);
        }
    }

    /**
     * The gray frame a result came from; null for an unknown id.
     */
    public synchronized FSEErrorReport.DecodeFrame getDecodeFrame(String uniqueId, boolean remove) {
        return remove ? mFrames.remove(uniqueId) : mFrames.get(uniqueId);
    }

    public boolean sendErrorReport(FSEErrorReport errorReport, ErrorReportingCallback callback) {
        errorReport.compressDecodeFrameToPng();
        new ErrorReporting(this, this, mDeviceInfo, mIO.getErrorReportingServer(), ServerResponse.Type.ERROR_REPORT,
                errorReport, callback, null, null).start();
        return true;
    }

    public void getLogoImage(GLAMLogoImageRequestParams params, LogoImageDownloadThread.LogoImageDownloadCallback callback) {
        new LogoImageDownloadThread(this, this, mDeviceInfo, params, callback).start();
    }

    // Frames

    public synchronized void process(byte[] data, int width, int height, int flags, int pixelFormat,
            int roiX, int roiY, int roiWidth, int roiHeight, int clockwiseRotation, boolean orientationUnknown,
            long timeSinceSurfaceCreated) {
        if (!mIsRunning || mIsPaused || data == null || data.length < width * height) {
            return;
        }
        long startTime = SystemClock.uptimeMillis();
        mMetrics.incrementCounter("FramesProcessed");
        long sceneHash = sceneHash(data, width, height);
        checkDarkScene(data, width, height);

        Set<TrackedObject> seen = new java.util.HashSet<TrackedObject>();
        String uniqueId = null;
        for (Result result : decode(data, width, height, roiX, roiY, roiWidth, roiHeight)) {
            String key = result.getBarcodeFormat() + ":" + result.getText();
            ArrayList<PointF> verts = toScreen(boundingBox(result.getResultPoints(), width, height),
                    width, height, clockwiseRotation);
            TrackedObject tracked = mTracked.get(key);
            if (tracked == null) {
                if (uniqueId == null) {
                    uniqueId = keepFrame(data, width, height);
                }
                tracked = new TrackedObject();
                tracked.serial = ++mLastSerial;
                mTracked.put(key, tracked);
                ObjectInfo info = new ObjectInfo(tracked.serial, result.getText(), result.getBarcodeFormat().name());
                info.setUniqueID(uniqueId);
                info.setLocation(toVector(verts));
                postDecodeResult(result.getBarcodeFormat(), info);
                mMetrics.incrementCounter("DecodeCount");
                logEvent("decoded " + key);
            }
            tracked.missedFrames = 0;
            seen.add(tracked);
            postTrack(tracked.serial, verts);
        }

        boolean serverMatchInView = false;
        Iterator<TrackedObject> it = mTracked.values().iterator();
        while (it.hasNext()) {
            TrackedObject tracked = it.next();
            if (seen.contains(tracked)) {
                continue;
            }
            if (tracked.sceneHash != null
                    && Long.bitCount(tracked.sceneHash ^ sceneHash) <= SAME_SCENE_BITS) {
                tracked.missedFrames = 0;
                serverMatchInView = true;
                postTrack(tracked);
            } else if (++tracked.missedFrames > LOST_AFTER_FRAMES) {
                it.remove();
                postTrackFail(tracked);
            }
        }

        if (seen.isEmpty() && !serverMatchInView && mPending.isEmpty()
                && startTime - mLastMatchRequestTime >= MATCH_INTERVAL_MS) {
            requestServerMatch(data, width, height, clockwiseRotation, sceneHash);
        }
        countEmptyFrame(mTracked.isEmpty());
        mMetrics.setTiming("LastFrameProcessTime", (SystemClock.uptimeMillis() - startTime) / 1000.0);
    }

    private MultiFormatReader newReader() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        if (mModules.contains(FlowObjectModule.BARCODE)) {
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.ITF);
            formats.add(BarcodeFormat.DATA_MATRIX);
        }
        if (mModules.contains(FlowObjectModule.QRCODE)) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        if (formats.isEmpty()) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        return reader;
    }

    private List<Result> decode(byte[] data, int width, int height, int roiX, int roiY, int roiWidth, int roiHeight) {
        List<Result> results = new ArrayList<Result>(1);
        if (mReader == null) {
            return results;
        }
        if (roiWidth <= 0 || roiHeight <= 0 || roiX + roiWidth > width || roiY + roiHeight > height) {
            roiX = 0;
            roiY = 0;
            roiWidth = width;
            roiHeight = height;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                roiX, roiY, roiWidth, roiHeight, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            ResultPoint[] points = result.getResultPoints();
            if (points != null && (roiX != 0 || roiY != 0)) {
                for (int i = 0; i < points.length; i++) {
                    if (points[i] != null) {
                        points[i] = new ResultPoint(points[i].getX() + roiX, points[i].getY() + roiY);
                    }
                }
            }
            results.add(result);
        } catch (ReaderException e) {
            // nothing readable in this frame
        } finally {
            mReader.reset();
        }
        return results;
    }

    private void postDecodeResult(BarcodeFormat format, ObjectInfo info) {
        if (format == BarcodeFormat.QR_CODE) {
            final FlowQrCodeObjectInfo qr = new FlowQrCodeObjectInfo(info);
            post(new Runnable() { public void run() { mListener.didReceiveQRCodeDecodeSuccess(qr); } });
        } else if (format == BarcodeFormat.DATA_MATRIX) {
            final FlowDataMatrixObjectInfo dm = new FlowDataMatrixObjectInfo(info);
            post(new Runnable() { public void run() { mListener.didReceiveDataMatrixDecodeSuccess(dm); } });
        } else {
            final FlowBarcodeObjectInfo barcode = new FlowBarcodeObjectInfo(info);
            post(new Runnable() { public void run() { mListener.didReceiveBarcodeDecodeSuccess(barcode); } });
        }
    }

    private void checkDarkScene(byte[] data, int width, int height) {
        long sum = 0;
        int n = 0;
        for (int i = 0; i < width * height; i += 16) {
            sum += data[i] & 0xff;
            n++;
        }
        if (n > 0 && sum / n < DARK_MEAN) {
            if (++mDarkFrames == DARK_FRAMES) {
                post(new Runnable() { public void run() { mListener.didReceiveDarkScene(); } });
            }
        } else {
            mDarkFrames = 0;
        }
    }

    private void countEmptyFrame(boolean empty) {
        mEmptyFrames = empty ? mEmptyFrames + 1 : 0;
        if (mEmptyFrames == STUCK_FRAMES) {
            post(new Runnable() { public void run() { mListener.didReceiveScannerStuck(); } });
        } else if (mEmptyFrames == BORED_FRAMES) {
            mEmptyFrames = 0;
            post(new Runnable() { public void run() { mListener.didReceieveScannerBoring(); } });
        }
    }

    private String keepFrame(byte[] data, int width, int height) {
        String uniqueId = UUID.randomUUID().toString();
        byte[] gray = new byte[width * height];
        System.arraycopy(data, 0, gray, 0, gray.length);
        mFrames.put(uniqueId, new FSEErrorReport.DecodeFrame(gray, width, height, false));
        return uniqueId;
    }

    /** 64-bit mean hash of the frame's Y plane on an 8x8 grid. */
    private static long sceneHash(byte[] data, int width, int height) {
        int[] cells = new int[64];
        long total = 0;
        for (int cy = 0; cy < 8; cy++) {
            for (int cx = 0; cx < 8; cx++) {
                int x0 = cx * width / 8, x1 = (cx + 1) * width / 8;
                int y0 = cy * height / 8, y1 = (cy + 1) * height / 8;
                long sum = 0;
                int n = 0;
                for (int y = y0; y < y1; y += 4) {
                    for (int x = x0; x < x1; x += 4) {
                        sum += data[y * width + x] & 0xff;
                        n++;
                    }
                }
                cells[cy * 8 + cx] = n > 0 ? (int) (sum / n) : 0;
                total += cells[cy * 8 + cx];
            }
        }
        long mean = total / 64;
        long hash = 0L;
        for (int i = 0; i < 64; i++) {
            if (cells[i] > mean) {
                hash |= 1L << i;
            }
        }
        return hash;
    }

    // Geometry: results are located in frame pixels and reported in screen pixels.

    private static float[] boundingBox(ResultPoint[] points, int width, int height) {
        if (points == null || points.length == 0) {
            return centerBox(width, height);
        }
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (ResultPoint p : points) {
            if (p == null) {
                continue;
            }
            left = Math.min(left, p.getX());
            right = Math.max(right, p.getX());
            top = Math.min(top, p.getY());
            bottom = Math.max(bottom, p.getY());
        }
        if (left > right) {
            return centerBox(width, height);
        }
        // A 1D code gives only the ends of its scan line: give the box some height.
        float minSize = height / 10f;
        if (bottom - top < minSize) {
            float mid = (top + bottom) / 2;
            top = mid - minSize / 2;
            bottom = mid + minSize / 2;
        }
        return new float[] { left, top, right, bottom };
    }

    private static float[] centerBox(int width, int height) {
        return new float[] { width / 4f, height / 4f, width * 3 / 4f, height * 3 / 4f };
    }

    /**
     * The box's four corners, turned by the clockwise rotation from sensor to device and scaled to
     * the display (the preview fills it).
     */
    private ArrayList<PointF> toScreen(float[] box, int width, int height, int clockwiseRotation) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int rotation = ((clockwiseRotation % 360) + 360) % 360;
        boolean swap = rotation == 90 || rotation == 270;
        float sx = metrics.widthPixels / (float) (swap ? height : width);
        float sy = metrics.heightPixels / (float) (swap ? width : height);
        float[][] corners = { { box[0], box[1] }, { box[2], box[1] }, { box[2], box[3] }, { box[0], box[3] } };
        ArrayList<PointF> points = new ArrayList<PointF>(4);
        for (float[] c : corners) {
            float x = c[0], y = c[1], rx, ry;
            if (rotation == 90) {
                rx = height - y;
                ry = x;
            } else if (rotation == 180) {
                rx = width - x;
                ry = height - y;
            } else if (rotation == 270) {
                rx = y;
                ry = width - x;
            } else {
                rx = x;
                ry = y;
            }
            points.add(new PointF(rx * sx, ry * sy));
        }
        return points;
    }

    private static VectorOfPoint2f toVector(List<PointF> points) {
        VectorOfPoint2f vector = new VectorOfPoint2f();
        for (PointF p : points) {
            vector.add(new Point2f(p.x, p.y));
        }
        return vector;
    }

    // Callbacks, always on the main thread

    private void post(Runnable r) {
        mMainHandler.post(r);
    }

    private void postTrack(final int serial, final ArrayList<PointF> verts) {
        final PointF centroid = FlowObjectInfo.getPointsAndCentroid(toVector(verts)).centroid;
        post(new Runnable() { public void run() { mListener.didReceiveTrack(serial, verts, centroid); } });
    }

    private void postTrack(final TrackedObject tracked) {
        if (tracked.canvas == null) {
            postTrack(tracked.serial, tracked.verts);
        } else {
            post(new Runnable() { public void run() { mListener.didTrackTextCanvas(tracked.canvas); } });
        }
    }

    private void postTrackFail(final TrackedObject tracked) {
        if (tracked.canvas == null) {
            postTrackFail(tracked.serial);
        } else {
            post(new Runnable() { public void run() { mListener.didStopTrackingTextCanvas(tracked.canvas); } });
        }
    }

    private void postTrackFail(final int serial) {
        post(new Runnable() { public void run() { mListener.didReceiveTrackFail(serial); } });
    }

    private void postServerFailure(final FlowStateEngineInterface.CallbackServerFailure reason) {
        mMetrics.incrementCounter("ServerFailureCount");
        post(new Runnable() { public void run() { mListener.didReceiveServerFailure(reason); } });
    }

    // Server match

    private void requestServerMatch(byte[] data, int width, int height, int rotation, long sceneHash) {
        StringBuilder imageModules = new StringBuilder();
        if (mModules.contains(FlowObjectModule.IMAGEMATCH)) {
            imageModules.append("imagematch");
        }
        if (mModules.contains(FlowObjectModule.LOGO)) {
            imageModules.append(imageModules.length() > 0 ? ",logo" : "logo");
        }
        boolean image = imageModules.length() > 0 && !isEmpty(mIO.getImgServer());
        boolean text = mModules.contains(FlowObjectModule.TEXT) && !isEmpty(mIO.getTextServer());
        if (!image && !text) {
            return;
        }
        mLastMatchRequestTime = SystemClock.uptimeMillis();
        PendingFrame frame = new PendingFrame();
        frame.uniqueId = UUID.randomUUID().toString();
        frame.gray = new byte[width * height];
        System.arraycopy(data, 0, frame.gray, 0, frame.gray.length);
        frame.width = width;
        frame.height = height;
        frame.rotation = rotation;
        frame.sceneHash = sceneHash;
        frame.png = toPng(frame.gray, width, height);
        if (image) {
            startMatchRequest(frame, mIO.getImgServer(), ServerResponse.Type.IMAGE_MATCH, imageModules.toString());
        }
        if (text) {
            startMatchRequest(frame, mIO.getTextServer(), ServerResponse.Type.TEXT_MATCH, "text");
        }
    }

    private void startMatchRequest(PendingFrame frame, String url, ServerResponse.Type type, String modules) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("modules", modules);
        params.put("width", Integer.toString(frame.width));
        params.put("height", Integer.toString(frame.height));
        String requestId = frame.uniqueId + "/" + type.name();
        mPending.put(requestId, frame);
        mMetrics.incrementCounter("ServerRequestCount");
        logEvent("match request " + requestId + " to " + url);
        new MatchRequestThread(this, this, mDeviceInfo, url, type, frame.png, params, requestId).start();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The gray frame as a PNG, made as an error report makes it. */
    private static byte[] toPng(byte[] gray, int width, int height) {
        FSEErrorReport report = new FSEErrorReport();
        report.setDecodeFrame(new FSEErrorReport.DecodeFrame(gray, width, height, false));
        report.compressDecodeFrameToPng();
        return report.getDecodeFrame().getImage();
    }

    @Override
    public synchronized void onRun(String id, Thread thread) {
        mRunningThreads.put(id, thread);
    }

    @Override
    public synchronized void onFinish(String id) {
        mRunningThreads.remove(id);
    }

    @Override
    public void didReceiveImageMatchResponse(FlowServerResponse response) {
        handleMatchResponse(response);
    }

    @Override
    public void didReceiveTextMatchResponse(FlowServerResponse response) {
        handleMatchResponse(response);
    }

    private synchronized void handleMatchResponse(FlowServerResponse response) {
        PendingFrame frame = mPending.remove(response.getId());
        if (frame == null || !mIsRunning) {
            return;
        }
        mMetrics.setTiming("LastServerRoundTripTime", response.getRoundTripTimeInSeconds());
        logEvent("match response " + response.getId() + ": " + response.getResponse());
        if (response.getResponse() == null) {
            postServerFailure(FlowStateEngineInterface.CallbackServerFailure.NETWORK_ERROR);
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(response.getResponse());
        } catch (Exception e) {
            postServerFailure(FlowStateEngineInterface.CallbackServerFailure.BAD_RESPONSE);
            return;
        }
        if (!"SUCCESS".equals(json.optString("status"))) {
            postServerFailure(FlowStateEngineInterface.CallbackServerFailure.SERVER_ERROR);
            return;
        }
        String queryId = json.optString("queryId", null);
        JSONArray results = json.optJSONArray("results");
        boolean keptFrame = false;
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject r = results.optJSONObject(i);
            if (r == null) {
                continue;
            }
            if (!keptFrame) {
                mFrames.put(frame.uniqueId, new FSEErrorReport.DecodeFrame(frame.gray, frame.width, frame.height, false));
                keptFrame = true;
            }
            addServerResult(r, queryId, frame);
        }
        JSONObject canvas = json.optJSONObject("canvas");
        if (canvas != null) {
            if (!keptFrame) {
                mFrames.put(frame.uniqueId, new FSEErrorReport.DecodeFrame(frame.gray, frame.width, frame.height, false));
            }
            addTextCanvas(canvas, frame);
        }
        if (response.getResponseType() == ServerResponse.Type.TEXT_MATCH
                && (json.has("alnum") || json.has("unparsed"))) {
            final ArrayList<String> alnum = toStrings(json.optJSONArray("alnum"));
            final ArrayList<String> unparsed = toStrings(json.optJSONArray("unparsed"));
            final String imageURL = json.optString("imageURL", null);
            post(new Runnable() { public void run() { mListener.didReceiveFreeText(alnum, unparsed, imageURL); } });
        }
    }

    private void addServerResult(JSONObject r, String queryId, PendingFrame frame) {
        String type = r.optString("type");
        TrackedObject tracked = new TrackedObject();
        tracked.serial = ++mLastSerial;
        tracked.sceneHash = frame.sceneHash;
        mTracked.put(frame.uniqueId + "#" + tracked.serial, tracked);

        float[] box = centerBox(frame.width, frame.height);
        JSONArray b = r.optJSONArray("box");
        if (b != null && b.length() == 4) {
            box = new float[] { (float) b.optDouble(0), (float) b.optDouble(1), (float) b.optDouble(2), (float) b.optDouble(3) };
        }
        ArrayList<PointF> verts = toScreen(box, frame.width, frame.height, frame.rotation);
        tracked.verts = verts;

        ObjectInfo info = new ObjectInfo(tracked.serial, "", type);
        info.setUniqueID(frame.uniqueId);
        info.setQueryID(queryId);
        info.setLocation(toVector(verts));
        if ("ASIN".equals(type) || "UCSKU".equals(type)) {
            info.setContent(r.optString("id"));
            addAlternatives(info, r.optJSONArray("alternatives"));
            final FlowImageMatchObjectInfo match = new FlowImageMatchObjectInfo(info);
            post(new Runnable() { public void run() { mListener.didReceiveImageMatchSuccess(match); } });
        } else if ("LOGO".equals(type)) {
            info.setContent(r.optString("brandDisplayName"));
            info.setQueryStr(r.optString("brandFilterName"));
            info.setImageName(r.optString("imageName"));
            info.setDirectoryName(r.optString("directoryName"));
            final FlowLogoMatchObjectInfo logo = new FlowLogoMatchObjectInfo(info);
            post(new Runnable() { public void run() { mListener.didReceiveLogoResponse(logo); } });
        } else {
            info.setContent(r.optString("text"));
            info.setQueryStr(r.optString("query"));
            addAlternatives(info, r.optJSONArray("asins"));
            final FlowTextObjectInfo textInfo = new FlowTextObjectInfo(info);
            post(new Runnable() { public void run() { mListener.didReceiveTextSuccess(textInfo); } });
        }
        mMetrics.incrementCounter("ServerMatchCount");
        postTrack(tracked.serial, verts);
    }

    /**
     * A text canvas of the whole frame: its elements placed on the screen, its layout text, the
     * frame as a PNG, and the contact card when the server read one.
     */
    private void addTextCanvas(JSONObject c, PendingFrame frame) {
        TrackedObject tracked = new TrackedObject();
        tracked.serial = ++mLastSerial;
        tracked.sceneHash = frame.sceneHash;
        mTracked.put(frame.uniqueId + "#" + tracked.serial, tracked);
        final ArrayList<PointF> screenBounds = toScreen(new float[] { 0, 0, frame.width, frame.height },
                frame.width, frame.height, frame.rotation);
        final ArrayList<PointF> canvasBounds = new ArrayList<PointF>();
        for (float[] p : new float[][] { { 0, 0 }, { frame.width, 0 }, { frame.width, frame.height }, { 0, frame.height } }) {
            canvasBounds.add(new PointF(p[0], p[1]));
        }
        tracked.verts = screenBounds;
        final FlowTextCanvasInfo info = new FlowTextCanvasInfo(tracked.serial, frame.uniqueId, frame.uniqueId);
        tracked.canvas = info;
        info.setLayoutText(c.optString("layoutText"));
        info.setImage(frame.png);
        info.setCentroid(FlowObjectInfo.getPointsAndCentroid(toVector(screenBounds)).centroid);
        info.setDegreesClockwiseToAlign(frame.rotation);
        JSONArray elements = c.optJSONArray("elements");
        for (int i = 0; elements != null && i < elements.length(); i++) {
            JSONObject e = elements.optJSONObject(i);
            JSONArray b = e.optJSONArray("box");
            FlowTextCanvasElement element = new FlowTextCanvasElement();
            element.id = ++mLastSerial;
            element.text = e.optString("text");
            element.entityType = e.optString("type");
            element.points = toScreen(new float[] { (float) b.optDouble(0), (float) b.optDouble(1), (float) b.optDouble(2),
                    (float) b.optDouble(3) }, frame.width, frame.height, frame.rotation);
            element.centroid = FlowObjectInfo.getPointsAndCentroid(toVector(element.points)).centroid;
            info.getElements().add(element);
        }
        JSONObject contact = c.optJSONObject("contact");
        if (contact != null) {
            info.setContactInfo(toContactInfo(contact));
        }
        final int serial = tracked.serial;
        post(new Runnable() { public void run() {
            mListener.didUpdateActiveTextCanvasScaled(serial, info.getTextCanvasId(), info.getElements(), screenBounds, canvasBounds);
            mListener.didUpdateTextCanvas(info);
            mListener.didDecodeTextCanvas(info);
        } });
        postTrack(tracked);
    }

    private static FlowTextCanvasInfo.ContactInfo toContactInfo(JSONObject c) {
        FlowTextCanvasInfo.ContactInfo ci = new FlowTextCanvasInfo.ContactInfo();
        ci.name.firstname = c.optString("firstname");
        ci.name.lastname = c.optString("lastname");
        ci.company = ci.new ContactInfoEntity(c.optString("company"));
        ci.jobTitle = ci.new ContactInfoEntity(c.optString("title"));
        ci.address.addrStreet = c.optString("street");
        ci.address.addrCity = c.optString("city");
        addEntities(ci, ci.phones, "work", c.optJSONArray("phones"));
        addEntities(ci, ci.emails, "work", c.optJSONArray("emails"));
        addEntities(ci, ci.urls, "", c.optJSONArray("urls"));
        return ci;
    }

    /** Phones, e-mails and URLs match their patterns on the server: they count as verified. */
    private static void addEntities(FlowTextCanvasInfo.ContactInfo ci, List<FlowTextCanvasInfo.ContactInfo.ContactInfoEntity> list,
            String type, JSONArray contents) {
        for (int i = 0; contents != null && i < contents.length(); i++) {
            FlowTextCanvasInfo.ContactInfo.ContactInfoEntity e = ci.new ContactInfoEntity(type, contents.optString(i));
            e.isVerified = true;
            list.add(e);
        }
    }

    private static void addAlternatives(ObjectInfo info, JSONArray ids) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            info.getAlternatives().add(new ObjectInfo(0, ids.optString(i), info.getEntityType()));
        }
    }

    private static ArrayList<String> toStrings(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Posts one frame to a match server; the body, or null when the request failed, goes back to
     * the engine as a FlowServerResponse.
     */
    private static class MatchRequestThread extends FlowServerRequestThread {

        MatchRequestThread(HttpManagerInterface manager, ThreadPoolManagerInterface threadPool, ClientDeviceInfo deviceInfo,
                String url, ServerResponse.Type type, byte[] png, Map<String, String> params, String requestId) {
            super(manager, threadPool, deviceInfo, url, type, png, params, null, requestId);
        }

        @Override
        public void run() {
            mThreadPoolManagerInterface.onRun(mId, this);
            long startTime = System.currentTimeMillis();
            mResponse.setResponse(post());
            mResponse.setRoundTripTimeInSeconds((System.currentTimeMillis() - startTime) / 1000.0);
            if (!mIsCancelled) {
                if (mResponse.getResponseType() == ServerResponse.Type.TEXT_MATCH) {
                    mHttpManagerInterface.didReceiveTextMatchResponse(mResponse);
                } else {
                    mHttpManagerInterface.didReceiveImageMatchResponse(mResponse);
                }
            }
            mThreadPoolManagerInterface.onFinish(mId);
        }

        private String post() {
            InputStream is = null;
            ByteArrayOutputStream baos = null;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(mApplicationURL).openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setUseCaches(false);
                con.setConnectTimeout(MATCH_CONNECT_TIMEOUT_MS);
                con.setReadTimeout(MATCH_READ_TIMEOUT_MS);
                String boundary = MultipartFormOutputStream.createBoundary();
                con.setRequestProperty("Accept", "*/*");
                con.setRequestProperty("Content-Type", MultipartFormOutputStream.getContentType(boundary));
                MultipartFormOutputStream mpout = new MultipartFormOutputStream(con.getOutputStream(), boundary);
                mpout.writeField("username", mDeviceInfo.getKey());
                String timestamp = mDeviceInfo.getTimestampInEpochSeconds();
                mpout.writeField("authtoken", mDeviceInfo.getAuthtoken(timestamp));
                mpout.writeField("ts", timestamp);
                mpout.writeField("application", mDeviceInfo.getApplication());
                mpout.writeField("clientId", mDeviceInfo.getClientId());
                mpout.writeField("clientVersion", mDeviceInfo.getClientVersion());
                mpout.writeField("clientDevice", mDeviceInfo.getClientDevice());
                mpout.writeField("clientDeviceId", mDeviceInfo.getClientDeviceId());
                for (Map.Entry<String, String> e : mCustomParamsMap.entrySet()) {
                    mpout.writeField(e.getKey(), e.getValue());
                }
                mpout.writeFile("file", "image/png", "image.png", mRequestData);
                mpout.close();
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                is = con.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, n);
                }
                return baos.toString("UTF-8");
            } catch (IOException e) {
                Log.w(TAG, "match request failed: " + e);
                return null;
            } finally {
                StreamHelper.closeOutputStream(baos);
                StreamHelper.closeInputStream(is);
            }
        }
    }
}
