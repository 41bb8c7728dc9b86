/*
 * Extends the library camera preview so that one replaceable FlowGraphic is painted over the
 * frames each time the view redraws, after the base class has drawn. Setting a different graphic
 * invalidates the view so that it is redrawn.
 */
package com.a9.flow.camera;

import android.content.Context;
import android.graphics.Canvas;

import com.a9.cameralibrary.A9CameraPreview;
import com.a9.cameralibrary.CameraFrameListener;
import com.a9.flow.flowGraphics.FlowGraphic;

/**
 * Camera preview that draws an optional FlowGraphic on top of the frames.
 */

public class FlowCameraPreview extends A9CameraPreview {

    private FlowGraphic m_graphic;

    public FlowCameraPreview(Context context, CameraFrameListener a_frameListener) {
        super(context, a_frameListener);

        // Clears the will-not-draw flag; without it the view system may skip onDraw, and the
        // overlay would never appear.
        setWillNotDraw(false);
    }

    public void setGraphic(FlowGraphic graphic) {
        // Invalidates only when the reference changes, so changing the current graphic in place
        // does not trigger a redraw. Passing null removes the overlay.
        if (graphic != m_graphic) {
            m_graphic = graphic;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (m_graphic != null) {
            m_graphic.draw(canvas);
        }
    }
}
