/*
 * Draws a padded rounded rectangle around each text element for MySurfaceView, rotated by the
 * shared screen rotation about the canvas centre. Each draw first clears the whole canvas, so once
 * clearGraphics has nulled the bounds the surface shows nothing. Frame count and total draw time
 * accumulate in static counters.
 */
package com.a9.flow.flowGraphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.a9.flow.R;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;

import java.util.List;

public class OverlayGraphic extends MySurfaceView.MySurfaceViewGraphic {

    private static Drawable                  s_drawable;
    private static Paint                     s_paint;

    /**
     * Null means there is nothing to outline. Each element needs at least three points, the first
     * and third being opposite corners.
     */
    private List<FlowTextCanvasElement> m_bounds;

    // Draw timing statistics
    static double s_frames = 0;
    static long s_startTime, s_tempTime, s_totalTime;

    public OverlayGraphic(List<FlowTextCanvasElement> a_bounds, Context a_context) {
        m_bounds = a_bounds;
        if (s_paint == null) {
            s_paint = new Paint();
            s_paint.setColor(Color.CYAN);
            s_paint.setAlpha(50);
        }
        if (s_drawable == null) {
            s_drawable = a_context.getResources().getDrawable(R.drawable.rounded_rectangle);
        }
    }

    @Override
    public void draw(Canvas a_canvas, float a_left, float a_top) {

        clearCanvas(a_canvas);

        if (m_bounds != null) {
            s_frames++;
            s_startTime = System.currentTimeMillis();

            a_canvas.save();

            // The rotation is undone by restore below, so it affects only the boxes and not the
            // clear above.
            a_canvas.rotate(s_screenRotation, a_canvas.getWidth() / 2.0f,
                    a_canvas.getHeight() / 2.0f);

            for (FlowTextCanvasElement element : m_bounds) {

                PointF pt1 = element.points.get(0);
                PointF pt3 = element.points.get(2);

                // Pads by 3 pixels on each side: corners (10,20) and (50,40) give bounds
                // (7,17,53,43).
                s_drawable.setBounds((int) pt1.x - 3, (int) pt1.y - 3, (int) pt3.x + 3,
                        (int) pt3.y + 3);
                s_drawable.draw(a_canvas);
            }
            a_canvas.restore();
            s_tempTime = System.currentTimeMillis() - s_startTime;

            s_totalTime += s_tempTime;
        }

    }

    @Override
    public void clearGraphics() {
        m_bounds = null;

    }

	@Override
	public Bitmap getBitmap() {
		// Has no bitmap to return, so MySurfaceView.getBitmap yields null while this graphic is
		// set.
		return null;
	}
}
