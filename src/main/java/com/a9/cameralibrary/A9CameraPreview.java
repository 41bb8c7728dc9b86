/*
 * Runs the default camera as a frame source for a CameraFrameListener: startCamera opens it, picks
 * a preview size by height bounds, sets focus, registers this view as the preview callback and
 * starts the preview, and stopCamera undoes all of that. The surface callbacks only attach or
 * detach the display, restarting the preview around an attach. The frame size is read back from
 * the camera after the parameters are set, and onPreviewFrame stamps each frame with the time
 * elapsed since mSurfaceCreatedTime. Failures are reported through the listener's cameraError
 * rather than thrown.
 */
package com.a9.cameralibrary;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.a9.cameralibrary.util.CameraAutoFocusUtil;

import java.util.List;

/**
 * Shows the back camera's preview and hands every NV21 preview frame to its CameraFrameListener.
 * The camera runs from startCamera to stopCamera; the surface, whenever it comes, only gets the
 * picture shown, so frames flow even where no surface is ever created.
 */
public class A9CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private CameraFrameListener mFrameListener;
    private Camera mCamera;
    /**
     * Zero until a preview has been configured; onPreviewFrame drops frames while it is zero.
     */
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * Uptime in ms when the surface was created, or when the preview started if that came first.
     */
    private long mSurfaceCreatedTime = 0L;

    public A9CameraPreview(Context context, CameraFrameListener frameListener) {
        super(context);
        mFrameListener = frameListener;
        getHolder().addCallback(this);
    }

    /**
     * Opens the camera and starts the preview, with the largest preview size whose height lies in
     * [minHeight, maxHeight] (no bound when maxHeight is 0). Errors go to the listener.
     */
    public void startCamera(int minHeight, int maxHeight) {
        // A second call while the camera is open does nothing, so repeated resumes keep one camera
        // and new height bounds wait until stopCamera has run.
        if (mCamera != null) {
            return;
        }
        try {
            // Camera.open throws when the camera is in use or unavailable and returns null when
            // there is no back camera; both cases end in CAMERA_OPEN_ERROR below.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            mFrameListener.cameraError(CameraErrorReason.CAMERA_OPEN_ERROR, "The camera cannot be opened");
            return;
        }
        try {
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            Camera.Size best = null;
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    // Example: sizes 1920x1080, 1280x720 and 640x480 with minHeight 0 and
                    // maxHeight 720 leave 720 and 480 fitting, and 1280x720 wins as the tallest;
                    // with maxHeight 0 the 1080 size wins. Equal heights keep the first listed,
                    // and if nothing fits the camera's default size stays.
                    boolean fits = size.height >= minHeight && (maxHeight <= 0 || size.height <= maxHeight);
                    if (fits && (best == null || size.height > best.height)) {
                        best = size;
                    }
                }
            }
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
            }
            // Continuous focus runs by itself; only the plain auto mode needs the one-shot
            // autoFocus call after the preview starts, and this flag records that case.
            boolean autoFocus = false;
            if (CameraAutoFocusUtil.isAutoFocusSupported(getContext())) {
                List<String> modes = params.getSupportedFocusModes();
                if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    autoFocus = true;
                }
            }
            mCamera.setParameters(params);
            // Read back rather than taken from best, since the camera keeps its default when no
            // size fit, and this is the size the frame bytes have.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mFrameWidth = size.width;
            mFrameHeight = size.height;
            // Rotates only the shown picture by 90 degrees; the frame bytes passed to the listener
            // keep the sensor's orientation.
            mCamera.setDisplayOrientation(90);
            // The display is attached only if the surface already exists; otherwise surfaceCreated
            // attaches it later while frames keep coming meanwhile.
            if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
                mCamera.setPreviewDisplay(getHolder());
            }
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
            // An earlier surfaceCreated time is kept; only when no surface has come yet does the
            // preview start become the time base. The value is never reset, so after stop and
            // restart timestamps keep counting from the first base.
            if (mSurfaceCreatedTime == 0L) {
                mSurfaceCreatedTime = SystemClock.uptimeMillis();
            }
            if (autoFocus) {
                // A null callback starts one focus pass without being told when it ends.
                mCamera.autoFocus(null);
            }
        } catch (Exception e) {
            // Releases the half-configured camera so a later startCamera can open it again.
            stopCamera();
            mFrameListener.cameraError(CameraErrorReason.CAMERA_PREVIEW_ERROR, e.toString());
        }
    }

    public void stopCamera() {
        if (mCamera != null) {
            // The callback is cleared before stopping so no frame is delivered for a camera about
            // to be released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The open camera, or null between stopCamera and startCamera.
     */
    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Whether the open camera's torch is lit.
     */
    public boolean isFlashOn() {
        // Reads the parameters from the camera on each call, so torch changes made through
        // getCamera are reflected.
        return mCamera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode());
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || mFrameWidth == 0) {
            return;
        }
        // The whole frame is the region of interest and flags are 0; the last argument is uptime
        // elapsed since mSurfaceCreatedTime.
        mFrameListener.didReceiveFrame(data, mFrameWidth, mFrameHeight, 0, ImageFormat.NV21,
                0, 0, mFrameWidth, mFrameHeight, SystemClock.uptimeMillis() - mSurfaceCreatedTime);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreatedTime = SystemClock.uptimeMillis();
        if (mCamera != null) {
            try {
                // The preview is stopped around setPreviewDisplay so the new surface takes effect
                // while the camera keeps its parameters and frame callback.
                mCamera.stopPreview();
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                mFrameListener.cameraError(CameraErrorReason.CAMERA_PREVIEW_ERROR, e.toString());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                // Detaching keeps the camera and its frame callback running after the surface
                // goes, as in the case where startCamera found no surface.
                mCamera.setPreviewDisplay(null);
            } catch (Exception e) {
                // the preview just stops being shown
            }
        }
    }
}
