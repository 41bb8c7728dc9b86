/*
 * Names which step failed when the camera library reports an error to its listener.
 */
package com.a9.cameralibrary;

public enum CameraErrorReason {
    CAMERA_OPEN_ERROR,
    CAMERA_PREVIEW_ERROR,
    CAMERA_EXCEPTION_ERROR
}
