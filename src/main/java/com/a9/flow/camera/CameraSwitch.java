/*
 * Declares a two-call contract: one call starts a camera and the other stops it.
 */
package com.a9.flow.camera;

public interface CameraSwitch {

    void turnOnCamera();

    void turnOffCamera();
}
