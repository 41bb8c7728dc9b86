/*
 * Factory hook through which A9CameraActivity asks its subclass for the preview view when
 * initCamera runs.
 */
package com.a9.cameralibrary;

/**
 * Makes the preview view the camera activity shows.
 */
public interface NewCameraPreview {

    public A9CameraPreview getNewCameraPreview();
}
