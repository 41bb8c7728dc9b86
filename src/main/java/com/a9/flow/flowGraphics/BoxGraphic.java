/*
 * Clears a canvas to transparent, then paints a padded rounded-rectangle drawable around each text
 * element's bounds. The bounds list and the drawable are static, so every instance draws the list
 * passed to the most recently constructed one. Frame count and draw time accumulate in static
 * counters.
 */
package com.a9.flow.flowGraphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.a9.flow.R;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;

import java.util.List;

public class BoxGraphic extends FlowGraphic {

    private static Drawable                  s_drawable;

    /**
     * Replaced by every constructor call and shared by all instances.
     */
    private static List<FlowTextCanvasElement> s_bounds;
    
    // Draw timing statistics
    static double s_frames = 0;
    static long s_startTime, s_tempTime, s_totalTime;   

    public BoxGraphic(Context a_context, List<FlowTextCanvasElement> a_bounds) {
        s_bounds = a_bounds;
        if (s_drawable == null) {
            s_drawable = a_context.getResources().getDrawable(R.drawable.rounded_rectangle);
        }
    }

    @Override
    public void draw(Canvas a_canvas) {
        a_canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
  
        if (s_bounds != null) {
               s_frames++;
               s_startTime = System.currentTimeMillis();
              
               a_canvas.save();  
               for (FlowTextCanvasElement bound : s_bounds) {
                  
                 PointF pt1 = bound.points.get(0);
                 // Points 0 and 2 are taken as opposite corners, so each element needs at least
                 // three points.
                 PointF pt3 = bound.points.get(2);
                  
                 // Pads by 3 pixels on each side: corners (10,20) and (50,40) give bounds
                 // (7,17,53,43).
                 s_drawable.setBounds((int) pt1.x - 3, (int) pt1.y - 3,
                             (int) pt3.x + 3, (int) pt3.y + 3);
                 s_drawable.draw(a_canvas);
                }
               a_canvas.restore();
               s_tempTime = System.currentTimeMillis() - s_startTime;
               
               // s_totalTime sums milliseconds over s_frames draws, so their ratio gives the mean
               // draw time.
               s_totalTime += s_tempTime;

           }      
                   
    }
}
