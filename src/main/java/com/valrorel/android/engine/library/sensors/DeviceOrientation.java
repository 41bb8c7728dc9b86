/*
 * Maps each way of holding the device to a fixed clockwise angle in degrees.
 */
package com.valrorel.android.engine.library.sensors;

/**
 * How the device is held, with the clockwise rotation from the back camera's sensor image to the
 * device's upright view.
 */
public enum DeviceOrientation {
    /**
     * A quarter turn clockwise; left landscape needs no turn at all.
     */
    PORTRAIT(90),
    RIGHT_LANDSCAPE(180),
    LEFT_LANDSCAPE(0);

    public final int degreesClockwise;

    DeviceOrientation(int degreesClockwise) {
        this.degreesClockwise = degreesClockwise;
    }
}
