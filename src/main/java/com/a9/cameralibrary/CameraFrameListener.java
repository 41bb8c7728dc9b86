/*
 * Contract between the camera preview and its consumer: frames arrive on didReceiveFrame as NV21
 * bytes with their size, and failures to open or run the camera arrive on cameraError.
 */
package com.a9.cameralibrary;

/**
 * Receives the camera's preview frames and its errors.
 */
public interface CameraFrameListener {

    /**
     * One preview frame. The region of interest is the part of the frame worth processing; the
     * time is in milliseconds since the preview surface was created (or the preview started).
     */
    public void didReceiveFrame(byte[] dataFrame, int width, int height, int flags, int pixel_format,
            int roi_x, int roi_y, int roi_width, int roi_height, long timeSinceSurfaceCreated);

    /**
     * A9CameraPreview sends CAMERA_OPEN_ERROR when the camera cannot be opened and
     * CAMERA_PREVIEW_ERROR with the exception text when setup or surface attachment fails.
     */
    public void cameraError(CameraErrorReason reason, String additionalMessage);
}
