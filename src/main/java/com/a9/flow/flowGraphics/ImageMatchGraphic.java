/*
 * Draws a dot bitmap centred on each given point. The bitmap and its size are decoded once and
 * then shared by all instances.
 */
package com.a9.flow.flowGraphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.a9.flow.R;

import java.util.ArrayList;

public class ImageMatchGraphic extends FlowGraphic {

    private ArrayList<PointF>  m_points;
    private static Bitmap           s_dot;
    private static int              DOT_WIDTH;
    private static int              DOT_HEIGHT;

    public ImageMatchGraphic(Context a_context, ArrayList<PointF> a_points) {
        // Kept by reference, and must be non-null whenever draw runs.
        m_points = a_points;
        if (s_dot == null) {
            s_dot = BitmapFactory.decodeResource(a_context.getResources(),
                    R.drawable.img_dot_tracking);
            DOT_WIDTH = s_dot.getWidth();
            DOT_HEIGHT = s_dot.getHeight();
        }
    }

    @Override
    public void draw(Canvas a_canvas) {
        for (PointF point : m_points) {
            // Half sizes use integer division: a dot 15 pixels wide spans x-7 to x+7, a 14-pixel
            // rectangle, so the bitmap is scaled to fit it.
            a_canvas.drawBitmap(s_dot, null, new RectF(point.x - DOT_WIDTH / 2, point.y - DOT_HEIGHT
                    / 2, point.x + DOT_WIDTH / 2, point.y + DOT_HEIGHT / 2), null);
        }
    }
}
