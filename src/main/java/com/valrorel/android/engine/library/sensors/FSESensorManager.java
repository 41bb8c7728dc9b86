package com.valrorel.android.engine.library.sensors;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages sensor data
 * 
 */
public class FSESensorManager implements SensorEventListener {

    private SensorManager mSensorManager;

    private Sensor mSensorGyroscope;

    private Sensor mSensorAccelerometer;

    private OrientationEventListener mOrientationEventListener;

    /**
     * Starts as PORTRAIT and unknown until the first valid reading arrives.
     */
    private DeviceOrientation mCurrentOrientation = DeviceOrientation.PORTRAIT;

    private boolean mDeviceOrientationUnkown = true;

    private OnOrientationChangedListener mOrientationChangedListener;

    private ArrayList<SensorEvent> mGyroData = new ArrayList<SensorEvent>();

    private ArrayList<SensorEvent> mAccelData = new ArrayList<SensorEvent>();

    private Activity mActivity;

    private static final int mSensorDelay = SensorManager.SENSOR_DELAY_NORMAL;

    /**
     * Tells whether we'll need to use the device's accelerometer
     */
    private static final boolean mUseGyroAndAccel = false;

    private static final boolean mUseOrientation = true;

    private static final int mDegreesPast = 30;

    /**
     * 
     * @param activity activity for which to obtain updates
     */
    public FSESensorManager(Activity activity) {
        mActivity = activity;
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);

        // Readings are 0-359 degrees relative to the device's native orientation, or
        // ORIENTATION_UNKNOWN, for example when the device lies flat.
        mOrientationEventListener = new OrientationEventListener(mActivity, mSensorDelay) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // An unknown reading leaves mCurrentOrientation at its last value and sends no
                    // notification.
                    mDeviceOrientationUnkown = true;
                } else {
                    mDeviceOrientationUnkown = false;
                    // Device orientation is in the device's native orientation, but
                    // for our computations we want to to use device orientation
                    // relative
                    // to the screen
                    WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                    int rotation = wm.getDefaultDisplay().getRotation();
                    // getRotation returns 0-3 (ROTATION_0..ROTATION_270), so this yields 0-270
                    // degrees. Example: rotation 1 with a reading of 300 gives (90 + 300) % 360 =
                    // 30.
                    int rotationDegrees = 90 * rotation; // this rotation is anti-clockwise
                    orientation = (rotationDegrees + orientation) % 360;

                    DeviceOrientation newOrientation = mCurrentOrientation;
                    // The switch bands depend on the current state, giving hysteresis so readings
                    // near a boundary don't flip back and forth. Example: 30 degrees leaves both
                    // PORTRAIT and RIGHT_LANDSCAPE unchanged. Readings exactly on an excluded
                    // edge, such as 315 in RIGHT_LANDSCAPE or 45 in LEFT_LANDSCAPE, keep the
                    // current state.
                    if (mCurrentOrientation == DeviceOrientation.PORTRAIT) {
                        if (orientation > 75 && orientation <= 180) {
                            newOrientation = DeviceOrientation.RIGHT_LANDSCAPE;
                        } else if (orientation > 180 && orientation < 285) {
                            newOrientation = DeviceOrientation.LEFT_LANDSCAPE;
                        }
                    } else if (mCurrentOrientation == DeviceOrientation.RIGHT_LANDSCAPE) {
                        if (orientation > 315 || orientation < 15) {
                            newOrientation = DeviceOrientation.PORTRAIT;
                        } else if (orientation > 225 && orientation < 315) {
                            newOrientation = DeviceOrientation.LEFT_LANDSCAPE;
                        }
                    } else if (mCurrentOrientation == DeviceOrientation.LEFT_LANDSCAPE) {
                        if (orientation > 345 || orientation < 45) {
                            newOrientation = DeviceOrientation.PORTRAIT;
                        } else if (orientation > 45 && orientation < 135) {
                            newOrientation = DeviceOrientation.RIGHT_LANDSCAPE;
                        }
                    }

                    // The listener fires only on an actual state change, not on every reading.
                    if (mCurrentOrientation != newOrientation) {
                        mCurrentOrientation = newOrientation;
                        if (mOrientationChangedListener != null) {
                            mOrientationChangedListener.onOrientationChanged(mCurrentOrientation);
                        }
                    }
                }
            }
        };
    }

    /**
     * Call this from activity's onResume to start listening to
     * sensor events
     */
    public void resume() {
        mOrientationEventListener.enable();
        // Re-sends the current state on resume so a listener set while paused gets a value without
        // waiting for a change.
        if (mOrientationChangedListener != null) {
            mOrientationChangedListener.onOrientationChanged(mCurrentOrientation);
        }
    }

    /**
     * Call this from activity's onPause to stop listening
     * to sensor events
     */
    public void pause() {
        // The last orientation and unknown flag are kept while paused and reused on resume.
        mOrientationEventListener.disable();
    }

    /**
     * Sets a listener to be notified on orientation changes
     * 
     * @param listener listener to be notified on orientation changes
     */
    public void setOnOrientationChangedListener(OnOrientationChangedListener listener) {
        mOrientationChangedListener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case (Sensor.TYPE_GYROSCOPE):
                // Events accumulate without limit until clearSensorData is called.
                mGyroData.add(event);
                break;
            case (Sensor.TYPE_ACCELEROMETER):
                mAccelData.add(event);
                break;
        }
    }

    /**
     * Checks whether device orientation is unknown (e.g. even the accelerometer
     * is not giving useful data)
     * 
     * @return whether device orientation is currently unknown
     */
    public boolean isDeviceOrientationUnknown() {
        return mDeviceOrientationUnkown;
    }

    // this is the angle that rotate from the camera-defined (sensor) orientation to the device-defined orientation
    public int getClockwiseRotation() {
        return mCurrentOrientation.degreesClockwise;
    }

    /**
     * Obtain accelerometer entries accounted since last clearSensorData call
     * 
     * @return List of accelerometer entries accounted since last clearSensorData call
     */
    public List<SensorEvent> getAccelData() {
        // Returns the internal list itself, so callers see later additions, and clearSensorData
        // empties what they hold.
        return mAccelData;
    }

    /**
     * Obtain gyroscope entries accounted since last clearSensorData call
     * 
     * @return List of gyroscope entries accounted since last clearSensorData call
     */
    public List<SensorEvent> getGyroData() {
        return mGyroData;
    }

    /**
     * Clear sensor values collected since last clearSensorData call
     */
    public void clearSensorData() {
        mAccelData.clear();
        mGyroData.clear();
    }

    /**
     * Called when device's orientation changes
     */
    public interface OnOrientationChangedListener {

        /**
         * Called when device's orientation changes
         * 
         * @param orientation new device orientation
         */
        void onOrientationChanged(DeviceOrientation orientation);
    }

}
