/*
 * Draws the text-canvas rectangle onto a surface. The bounds are corner points given at
 * construction, scaled by the canvas width and rotated about the canvas center by the inherited
 * s_screenRotation. The nested dark variant fills the whole surface with translucent black before
 * drawing the rectangle in translucent white. Paints are static and created by the first
 * constructor, and the base draw adds its duration to static timing counters.
 */
package com.a9.flow.flowGraphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import java.util.List;

/**
 * A class that holds and draws the text canvas bounds.
 */
public class RectBoundsGraphic extends MySurfaceView.MySurfaceViewGraphic
{

    // Static class variables
    private static final float CANVAS_PADDING = 5.0f;

    private static Paint s_whitePaint;
    /**
     * Static and shared with the dark subclass; each draw resets it to the current canvas width.
     */
    private static int s_mapScale = 1;

    // Protected variables
    protected List<PointF> m_textCanvasBounds;

    // Draw timing statistics
    static long s_startTime;
    /**
     * s_frames counts base-class draws and s_totalTime sums their durations in milliseconds; draws
     * shorter than 1 ms add 0, and the dark subclass's draw updates neither counter.
     */
    static long s_tempTime;
    static long s_totalTime;
    static double s_frames = 0;

    public RectBoundsGraphic(List<PointF> a_textCanvasBounds)
    {
        super();
        if (s_whitePaint == null)
        {
            s_whitePaint = new Paint();
            s_whitePaint.setColor(Color.WHITE);
        }
        m_textCanvasBounds = a_textCanvasBounds;
    }

    protected Paint getPaint()
    {
        return s_whitePaint;
    }

    @Override
    public void draw(Canvas canvas, float left, float top)
    {

        // timing
        s_frames += 1;
        s_startTime = System.currentTimeMillis();

        s_mapScale = canvas.getWidth();
        // Wipes the previous frame first, so after clearGraphics a draw leaves an empty surface.
        clearCanvas(canvas);
        if (m_textCanvasBounds != null)
        {
            canvas.save();
            // The y values are scaled by the width as well; on a 300 px wide canvas, corners (0.1,
            // 0.2) and (0.9, 0.6) give the rectangle (25, 55)–(275, 185).
            canvas.rotate(s_screenRotation, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
            canvas.drawRect(
                    m_textCanvasBounds.get(0).x * s_mapScale - CANVAS_PADDING,
                    m_textCanvasBounds.get(0).y * s_mapScale - CANVAS_PADDING,
                    m_textCanvasBounds.get(2).x * s_mapScale + CANVAS_PADDING,
                    m_textCanvasBounds.get(2).y * s_mapScale + CANVAS_PADDING,
                    getPaint());
            canvas.restore();
        }

        // timing
        s_tempTime = System.currentTimeMillis() - s_startTime;
        s_totalTime += s_tempTime;
    }

    @Override
    public void clearGraphics()
    {
        // Drops the bounds so later draws clear the surface without drawing a rectangle.
        m_textCanvasBounds = null;
    }

    @Override
    public Bitmap getBitmap()
    {
        return null;
    }

    /**
     * A class that holds and darkens the background as well as the canvas bounds.
     */
    public static class RectBoundsGraphicDark extends RectBoundsGraphic
    {

        protected static Paint s_translucentWhitePaint;
        protected static Paint s_darkPaint;

        /**
         * Each paint has its own null check, and both are shared by every dark instance.
         */
        public RectBoundsGraphicDark(List<PointF> a_textCanvasBounds)
        {
            super(a_textCanvasBounds);
            if (s_translucentWhitePaint == null)
            {
                s_translucentWhitePaint = new Paint();
                s_translucentWhitePaint.setColor(Color.WHITE);
                // Alpha 150 of 255 gives about 59% opacity for the rectangle.
                s_translucentWhitePaint.setAlpha(150);
            }
            if (s_darkPaint == null)
            {
                s_darkPaint = new Paint();
                s_darkPaint.setColor(Color.BLACK);
                // Alpha 100 of 255 gives about 39% black over the whole surface.
                s_darkPaint.setAlpha(100);
            }
        }

        @Override
        protected Paint getPaint()
        {
            return s_translucentWhitePaint;
        }

        @Override
        public void draw(Canvas canvas, float left, float top)
        {

            s_mapScale = canvas.getWidth();

            // Create a background rectangle slightly larger than the canvas.
            RectF bgRect = new RectF(-10, -10, canvas.getWidth() + 10, canvas.getHeight() + 10);
            canvas.clipRect(bgRect);
            // Clears the previous frame with CLEAR mode instead of calling clearCanvas, then lays
            // the dark fill over it.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawRect(bgRect, s_darkPaint);
            if (m_textCanvasBounds != null)
            {
                canvas.save();
                canvas.rotate(s_screenRotation, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
                // Draw bounding box
                canvas.drawRect(
                        m_textCanvasBounds.get(0).x * s_mapScale - CANVAS_PADDING,
                        m_textCanvasBounds.get(0).y * s_mapScale - CANVAS_PADDING,
                        m_textCanvasBounds.get(2).x * s_mapScale + CANVAS_PADDING,
                        m_textCanvasBounds.get(2).y * s_mapScale + CANVAS_PADDING,
                        getPaint());
                canvas.restore();
            }
        }
    }
}
