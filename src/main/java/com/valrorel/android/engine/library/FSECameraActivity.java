/*
 * Runs a camera screen whose preview frames are throttled and handed to one static
 * FlowStateEngine, which all instances share; the engine callbacks here are empty hooks for
 * subclasses. onCreate gathers credentials, modules and the frame rate before opening the camera.
 * onResume builds the engine if none exists, registers the chosen modules and starts it, and
 * resumes the camera only if the native libraries loaded. onPause stops the engine but keeps it,
 * while onStop may drop it. Device id, session id and version string are filled lazily on first
 * request.
 */
package com.valrorel.android.engine.library;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.a9.cameralibrary.A9CameraActivity;
import com.a9.cameralibrary.A9CameraPreview;
import com.a9.cameralibrary.CameraErrorReason;
import com.a9.cameralibrary.CameraFrameListener;
import com.a9.cameralibrary.NewCameraPreview;
import com.a9.vs.mobile.library.impl.jni.ObjectModuleID;
import com.valrorel.android.engine.library.errorreporting.ErrorReportingCallback;
import com.valrorel.android.engine.library.errorreporting.FSEErrorReport;
import com.valrorel.android.engine.library.impl.servermatch.threads.LogoImageDownloadThread;
import com.valrorel.android.engine.library.objectinfo.FlowBarcodeObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowDataMatrixObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowImageMatchObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowLogoMatchObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowQrCodeObjectInfo;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasInfo;
import com.valrorel.android.engine.library.objectinfo.FlowTextObjectInfo;
import com.valrorel.android.engine.library.sensors.DeviceOrientation;
import com.valrorel.android.engine.library.sensors.FSESensorManager;
import com.valrorel.android.engine.models.FlowStateEngineIO;
import com.valrorel.android.engine.models.GLAMLogoImageRequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract camera activity that feeds preview frames to one static engine, which every instance
 * shares. Subclasses supply the layout, credentials, module set, servers and error handlers. The
 * engine is built in onResume and dropped in onStop, unless another instance has started it since.
 */
public abstract class FSECameraActivity extends A9CameraActivity implements FlowStateEngineInterface, NewCameraPreview, CameraFrameListener {

    /**
     * Detectors a subclass picks in getModuleSet; resumeEngine maps each value to the
     * FlowObjectModule of the same name.
     */
    public enum FSEModules {
        BARCODE,
        QRCODE,
        IMAGEMATCH,
        TEXT,
        LOGO
    }
    
    private static final float THROTTLED_FPS = 25.0f;
    /**
     * Also marks "no throttle": when mMaxFPS equals this value, shouldProcess lets every frame
     * through.
     */
    private static final float MAX_FPS_ALLOWED = 30.0f;

    /**
     * Set by clearEngine and pauseEngine, cleared by resumeEngine and unpauseEngine; while true,
     * didReceiveFrame still runs the throttle but skips the engine.
     */
    private boolean mIsEnginePaused = false;
    
    /**
     * Static, so it is shared across instances and read by getInitializedDeviceId.
     */
    private static String mDeviceId;
    private String mSessionId;
    private String mPlatformVersionString;

    private static FlowStateEngine sEngine;
    /**
     * The instance that last started sEngine; only its onStop drops the engine.
     */
    private static FSECameraActivity sEngineActivity;

    private FSESensorManager mSensorManager;

    /**
     * Static, so the rate from the last setMaxFPS call is seen by every instance, while each
     * instance keeps its own delta and schedule.
     */
    private static float mMaxFPS;
    private float mDeltaFPS;
    /**
     * Zero means no schedule yet; the next frame checked by shouldProcess anchors it.
     */
    private double mNextTimeAllowed;

    private Set<FSEModules> mModules;
    private FSECredentials mCredentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before credentials and modules are read, and initFPS runs before
        // initCamera so the throttle exists before any frame can arrive.
        initScreen();
        initLayout();
        mCredentials = getCredentials();
        mModules = getModuleSet();
        mSensorManager = new FSESensorManager(this);
        initFPS();
        try {
            initCamera();
        } catch (Exception e) {
            // A failure while opening the camera goes to the subclass handler instead of ending
            // onCreate with an exception.
            handleCameraError(CameraErrorReason.CAMERA_EXCEPTION_ERROR, e.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sensors start before the engine, so rotation data is available to the first processed
        // frame.
        initSensorManager();
        initEngine();
        resumeEngine();
        // If the native libraries failed to load, initEngine leaves sEngine null, so the camera
        // stays paused and no frames are processed.
        if (sEngine != null && sEngine.didLibrariesLoad()) {
            resumeCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSensorManager != null) {
            mSensorManager.pause();
        }
        pauseCamera();
        if (shouldAutomaticallySendFSEMetrics()) 
            sendEngineMetrics();
        // Metrics are sent while the engine still exists; clearEngine only stops it, so the next
        // onResume reuses it unless onStop dropped it.
        clearEngine();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (shouldAutomaticallySendFSEMetrics()) 
            sendEngineMetrics();
        // Drops the engine after metrics are sent, so the next onResume rebuilds it with fresh
        // settings; kept when another instance resumed and started it before this onStop.
        if (sEngineActivity == this)
            restartEngine();
    }
    
    public static void restartEngine() {
        sEngine = null;
        sEngineActivity = null;
    }

    private void initEngine() {
        // Reuses an engine built earlier by this or another instance; only a null engine, on first
        // use or after restartEngine, is rebuilt with the current credentials and servers.
        if (sEngine == null) {
            try {
                FlowStateEngineIO engineIO = new FlowStateEngineIO();
                engineIO.setSecret(mCredentials.getSecret());
                engineIO.setApplication(mCredentials.getApplicationKey());
                // Also stores the id in the static field that getInitializedDeviceId returns.
                mDeviceId = getClientDeviceId();
                engineIO.setClientDeviceID(mDeviceId);
                engineIO.setClientVersion(getClientVersionString());
                engineIO.setClientSessionID(getSessionId());
                engineIO.setImgServer(getImageMatchServer());
                engineIO.setTextServer(getTextMatchServer());
                engineIO.setErrorReportingServer(getErrorReportingServer());
                engineIO.setDataCollectionDisabled(isDataCollectionDisabled());
                engineIO.setPrintToScreen(printLog());
                engineIO.setUseLogFile(useLogFile());
                engineIO.setUsername(mCredentials.getUser());
                
                sEngine = new FlowStateEngine(this, this, engineIO);
            } 
            catch (UnsatisfiedLinkError e) {
                // A missing native library leaves sEngine null; the null checks elsewhere in this
                // class then skip the engine.
                handleEngineError();
            }
        }
    }

    private void resumeEngine() {
        if (sEngine != null) {
            // Modules are added on each resume, before start is called.
            if (mModules.contains(FSEModules.BARCODE)) 
                sEngine.addFlowObjectModule(FlowStateEngine.FlowObjectModule.BARCODE);
            if (mModules.contains(FSEModules.QRCODE))
                sEngine.addFlowObjectModule(FlowStateEngine.FlowObjectModule.QRCODE);
            if (mModules.contains(FSEModules.IMAGEMATCH))
                sEngine.addFlowObjectModule(FlowStateEngine.FlowObjectModule.IMAGEMATCH);
            if (mModules.contains(FSEModules.TEXT))
                sEngine.addFlowObjectModule(FlowStateEngine.FlowObjectModule.TEXT);
            if (mModules.contains(FSEModules.LOGO))
                sEngine.addFlowObjectModule(FlowStateEngine.FlowObjectModule.LOGO);
            sEngine.start(this);
            // Records the owner so that an older instance's onStop does not drop an engine this
            // instance now runs.
            sEngineActivity = this;
            mIsEnginePaused = false;
            // Resets the throttle, so the first frame after start is processed and anchors the new
            // schedule.
            mNextTimeAllowed = 0L;
        }
    }

    private void clearEngine() {
        if (sEngine != null) {
            // The instance is kept, so the next onResume restarts it without rebuilding.
            sEngine.stop();
            mIsEnginePaused = true;
        }
    }

    protected int getCameraFrameMinHeight() {
        // Returns 0 while no engine exists.
        return sEngine != null ? sEngine.getMinImageHeight() : 0;
    }

    protected int getCameraFrameMaxHeight() {
        return sEngine != null ? sEngine.getMaxImageHeight() : 0;
    }

    private void initDeviceParams() {
        // getPreferences is scoped to the activity class, so each subclass keeps its own stored
        // id. The id is generated once and read back on later launches.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        mDeviceId = settings.getString("DEVICE_ID", null);
        if (mDeviceId == null) {
            mDeviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("DEVICE_ID", mDeviceId);
            // commit writes synchronously, so the id is stored before the engine receives it.
            editor.commit();
        }
        // A new session id is made on every call, so any getter that finds its field null also
        // replaces the session id.
        mSessionId = UUID.randomUUID().toString();
        try {
            mPlatformVersionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Used when the package info cannot be found.
            mPlatformVersionString = "1.0";
        }
    }

    protected abstract void initLayout();
    
    protected abstract void handleCameraError(CameraErrorReason reason, String additionalMessage);

    protected abstract void handleEngineError();

    protected abstract boolean isDataCollectionDisabled();
    
    /**
     * Does nothing by default; the sensor listener that calls it is registered only when TEXT is
     * among the modules.
     */
    protected void handleOrientationChange(DeviceOrientation orientation) {

    }

    protected boolean printLog() {
        return false;
    }
    
    protected boolean useLogFile() {
        return false;
    }

    protected String getErrorReportingServer() {
        return "https://match-visualsearch.amazon.com/errorreport";
    }

    /**
     * Default true, so onPause and onStop both send metrics.
     */
    protected boolean shouldAutomaticallySendFSEMetrics() {
        return true;
    }
    
    public static final File getLogFile() {
        return sEngine != null ? sEngine.getLogFile() : null;
    }

    public static final void sendEngineMetrics() {
        if (sEngine != null) sEngine.sendFSEMetrics();
    }

    public static final FlowStateEngineMetrics getEngineMetrics() {
        // Passes true to getAndClearMetrics, and returns null while no engine exists.
        return sEngine != null ? sEngine.getAndClearMetrics(true) : null;
    }

    protected void enableEventLogging() {
        sEngine.enableEventLogging();
    }

    protected void saveEventLog(String filePath) {
        try {
            sEngine.saveEventLog(filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void pauseEngine() {
        // The flag is set even without an engine, so didReceiveFrame stops feeding frames either
        // way.
        mIsEnginePaused = true;
        if (sEngine != null) 
            sEngine.pause();
    }

    protected void unpauseEngine() {
        if (sEngine != null) 
            sEngine.resume();
        mIsEnginePaused = false;
        // Resets the throttle, so the first frame after unpausing is processed and starts a fresh
        // schedule.
        mNextTimeAllowed = 0L;
    }

    protected int getCameraViewWidth() {
        // Uses the full display size, not the size of any view.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    protected int getCameraViewHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    protected boolean isEnginePaused() { return mIsEnginePaused; }

    protected boolean isDeviceOrientationUnknown() { return mSensorManager.isDeviceOrientationUnknown(); }

    protected String getSessionId() {
        // On the first request, initDeviceParams also sets the device id and version string.
        if (mSessionId == null) {
            initDeviceParams();
        }
        return mSessionId;
    }

    protected String getClientDeviceId() {
        // mDeviceId is static, so if any instance has already set it, this returns it without
        // reading preferences.
        if (mDeviceId == null) {
            initDeviceParams();
        }
        return mDeviceId;
    }

    public static String getInitializedDeviceId() {
        return mDeviceId;
    }

    protected String getClientVersionString() {
        if (mPlatformVersionString == null) {
            initDeviceParams();
        }
        return mPlatformVersionString;
    }

    protected abstract FSECredentials getCredentials();

    protected static FSEErrorReport.DecodeFrame getFramebyUniqueId(String uniqueId, boolean remove) {
        return sEngine != null ? sEngine.getDecodeFrame(uniqueId, remove) : null;
    }

    protected static boolean sendErrorReport(FSEErrorReport errorReport, ErrorReportingCallback callback) {
        // Returns false while no engine exists.
        return sEngine != null ? sEngine.sendErrorReport(errorReport, callback) : false;
    }
    
    protected abstract String getImageMatchServer();

    protected abstract String getTextMatchServer();

    // The callback is invoked on the main thread
    public void getLogoImage(String lookInCloudFront, String providerBrandName, int getNThumb,
            final LogoImageDownloadThread.LogoImageDownloadCallback callback) {
        // The caller's callback is wrapped so the response is posted to the main looper. A null
        // callback is checked only there, after the request has been made.
        sEngine.getLogoImage(new GLAMLogoImageRequestParams(lookInCloudFront,
                providerBrandName, getNThumb),
                new LogoImageDownloadThread.LogoImageDownloadCallback() {

                    @Override
                    public void didGetLogoImageResponse(final byte[] imageData, final double roundTripTimeInSeconds) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                if (callback != null)
                                    callback.didGetLogoImageResponse(imageData, roundTripTimeInSeconds);
                            }
                        });
                    }
                });
    }

    protected abstract Set<FSEModules> getModuleSet();

    /*
     * Performs an artificial throttle on image scanning
     */
    protected final void setMaxFPS(float fps) {
        // In milliseconds, as frame times are: 25 fps gives a delta of 40, and 30 fps about 33.3.
        mMaxFPS = fps;
        mDeltaFPS = 1000.0f / mMaxFPS;
    }

    /**
     * With delta 40, a first frame at 1000 sets the next time to 1040. A frame at 1050 passes
     * and sets it to 1080. The schedule grows from the last deadline, not from the frame time,
     * so after a long gap several frames pass in a row.
     */
    protected boolean shouldProcess(double timeMilliSeconds) {
        // An exact float compare holds here because mMaxFPS is set from the same constants.
        if (mMaxFPS == MAX_FPS_ALLOWED) {
            return true;
        } 
        else if (mNextTimeAllowed == 0L) {
            mNextTimeAllowed = mDeltaFPS + timeMilliSeconds;
            return true;
        } 
        else if (timeMilliSeconds > mNextTimeAllowed) {
            mNextTimeAllowed += mDeltaFPS;
            return true;
        } 
        else {
            return false;
        }
    }

    protected void initFPS() {
        // Any device reporting more than one processor runs unthrottled at 30; a single core gets
        // 25 fps, a 40 ms gap.
        boolean isDualCore = Runtime.getRuntime().availableProcessors() > 1;
        setMaxFPS(isDualCore ? MAX_FPS_ALLOWED : THROTTLED_FPS);
    }

    protected void initSensorManager() {
        if (mSensorManager != null) {
            // Sensors are resumed only when TEXT is among the modules, yet didReceiveFrame reads
            // rotation from the manager for every processed frame.
            if (mModules != null && mModules.contains(FSEModules.TEXT)) {
                mSensorManager.setOnOrientationChangedListener(new FSESensorManager.OnOrientationChangedListener() {
                    @Override
                    public void onOrientationChanged(DeviceOrientation orientation) {
                        handleOrientationChange(orientation);
                    }});
                mSensorManager.resume();
            }
        }
    }

    // A9 Camera Library usage

    @Override
    public A9CameraPreview getNewCameraPreview() {
        // This activity implements CameraFrameListener and is passed to the preview twice.
        return new A9CameraPreview(this, this);
    }
    
    // Engine callbacks
    
    @Override
    public void didProcessFrame(ObjectModuleID moduleID, int frameID, int info) { }

    /**
     * These remaining engine callbacks are empty defaults, so a subclass overrides only the ones
     * it needs.
     */
    @Override
    public void didReceiveDarkScene() { }
    
    @Override
    public void didReceiveLogoResponse(FlowLogoMatchObjectInfo flowLogoMatchObjectInfo) { }

    @Override
    public void didReceiveQRCodeDecodeSuccess(FlowQrCodeObjectInfo flowObjectInfo) { }

    @Override
    public void didReceiveBarcodeDecodeSuccess(FlowBarcodeObjectInfo flowObjectInfo) { }

    @Override
    public void didReceiveDataMatrixDecodeSuccess(FlowDataMatrixObjectInfo flowObjectInfo) { }

    @Override
    public void didReceiveImageMatchSuccess(FlowImageMatchObjectInfo imageObjectInfo) { }

    @Override
    public void didReceiveTextSuccess(FlowTextObjectInfo flowObjectInfo) { }
    
    @Override
    public void didReceiveFreeText(ArrayList<String> recognizedAlphanumericSegments, ArrayList<String> recognizedUnparsedSegments, String imageURL) { }

    @Override
    public void didReceiveTrack(int serialNumber, ArrayList<PointF> verts, PointF closestPoint) { }

    @Override
    public void didUpdateTextCanvas(FlowTextCanvasInfo flowTextCanvasInfo) { }

    @Override
    public void didReceiveTrackFail(int serialNumber) { }

    @Override
    public void didTrackTextCanvas(FlowTextCanvasInfo flowTextCanvasInfo) { }

    @Override
    public void didUpdateActiveTextCanvasScaled(int serialNumber, String textCanvasId, List<FlowTextCanvasElement> tceList,
            List<PointF> screenScaledBounds, List<PointF> textCanvasScaledBounds) { }

    @Override
    public void didTrackScreenBoundsScaled(int serialNumber, String textCanvasId, List<PointF> screenScaledBounds) { }

    @Override
    public void didStopTrackingTextCanvas(FlowTextCanvasInfo flowTextCanvasInfo) { }

    @Override
    public void didDecodeTextCanvas(FlowTextCanvasInfo flowTextCanvasInfo) { }

    @Override
    public void didReceieveBadTextCanvasDecode() { }
    
    @Override
    public void didReceiveInterestPoints(ArrayList<PointF> points) { }

    @Override
    public void didReceiveScannerStuck() { }

    @Override
    public void didReceieveScannerBoring() { }

    @Override
    public void didReceiveServerFailure(CallbackServerFailure failureReason) { }
    
    @Override
    public void showMessage(String message) { }
    
    @Override
    public void cameraError(CameraErrorReason reason, String additionalMessage) {
        // Camera library errors go to the same abstract handler that onCreate uses for setup
        // failures.
        handleCameraError(reason, additionalMessage);
    }

    @Override
    public void didReceiveFrame(byte[] dataFrame, int width, int height, int flags, int pixel_format, 
            int roi_x, int roi_y, int roi_width, int roi_height, long timeSinceSurfaceCreated) {
        // The throttle runs even while the engine is paused or absent, so the schedule keeps
        // advancing.
        if (shouldProcess(timeSinceSurfaceCreated)) {
            if (sEngine != null && !mIsEnginePaused){
                sEngine.process(dataFrame, width, height, flags, pixel_format, roi_x, roi_y, roi_width, roi_height,
                        mSensorManager.getClockwiseRotation(), mSensorManager.isDeviceOrientationUnknown(), timeSinceSurfaceCreated);
            }
            // Only frames that pass the throttle clear sensor data, so readings build up across
            // skipped frames.
            if (mSensorManager != null) {
                // Clear any temporary sensor data values accumulated since the last time we processed a frame.
                // Call this method at the end of processing each frame
                mSensorManager.clearSensorData();
            }

        }
    }
}
