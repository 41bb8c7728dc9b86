/*
 * Puts a camera preview beneath an Activity's own layout, with a fixed call order: initScreen
 * before setContentView, initCamera after it, then resumeCamera and pauseCamera from the
 * lifecycle. The subclass supplies the preview through getNewCameraPreview and may narrow the
 * frame height by overriding the two bound getters, which startCamera receives on each resume. The
 * preview field stays null until initCamera runs, so resume, pause and flash queries before that
 * do nothing or report false.
 */
package com.a9.cameralibrary;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Activity that shows a full-screen camera preview behind its own layout. The subclass makes the
 * preview (NewCameraPreview) and may bound the frame height it wants.
 */
public abstract class A9CameraActivity extends Activity implements NewCameraPreview {

    private A9CameraPreview mCameraPreview;

    /**
     * Call before setContentView: no title bar, full screen, screen kept on.
     */
    protected void initScreen() {
        // requestWindowFeature must run before any content is set or the platform throws, which is
        // why this method has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Call after setContentView: puts the preview under everything the layout shows.
     */
    protected void initCamera() {
        mCameraPreview = getNewCameraPreview();
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // Index 0 makes the preview the first child of the content view, so it is drawn beneath
        // every view the layout already added.
        content.addView(mCameraPreview, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected void resumeCamera() {
        if (mCameraPreview != null) {
            // Both bounds are read again on every resume, so an override may return different
            // values over time.
            mCameraPreview.startCamera(getCameraFrameMinHeight(), getCameraFrameMaxHeight());
        }
    }

    protected void pauseCamera() {
        if (mCameraPreview != null) {
            mCameraPreview.stopCamera();
        }
    }

    /**
     * Smallest preview frame height wanted; 0 for any.
     */
    protected int getCameraFrameMinHeight() {
        return 0;
    }

    /**
     * Largest preview frame height wanted; 0 for any.
     */
    protected int getCameraFrameMaxHeight() {
        return 0;
    }

    public boolean isFlashOn() {
        return mCameraPreview != null && mCameraPreview.isFlashOn();
    }
}
