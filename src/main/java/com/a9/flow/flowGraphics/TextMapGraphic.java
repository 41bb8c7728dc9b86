/*
 * Renders a list of recognized text elements into a square bitmap. Each word is drawn inside the
 * box given by two of its points, sized to fit that box. Points are scaled by the bitmap side, and
 * the whole drawing can be rotated about the centre. One lazily created static Paint and one
 * static Rect are shared by every call as scratch state.
 */
package com.a9.flow.flowGraphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.a9.flow.logging.FlowLog;
import com.valrorel.android.engine.library.objectinfo.FlowTextCanvasElement;

import java.util.List;

public class TextMapGraphic {
    
    // ========== Private Members ================
    
    private static final String TAG = TextMapGraphic.class.getSimpleName();
    
    protected static Paint s_wordPaint = null; // This should be accessed in thread safe manner
    protected static Rect s_textBounds = new Rect();
    
    protected static final float CANVAS_PADDING = 5;
    protected static final int THUMBNAIL_SCALE = 500;
    protected static final int TEXT_END_INDEX = 1;
    protected static final int TEXT_ORIGIN_INDEX = 3;

    // ========== Public Methods ================
    public static Bitmap getBitmap(List<FlowTextCanvasElement> a_words, int a_bitmapSize, int a_rotation, final boolean a_drawBg) {
                
        // The paint is built on the first call and reused afterwards; only its text size changes
        // per word.
        if (s_wordPaint == null) {
            s_wordPaint = new Paint();
            s_wordPaint.setColor(Color.BLACK);
            s_wordPaint.setAntiAlias(true);
        }
        
        Bitmap bitmap = Bitmap.createBitmap(a_bitmapSize, a_bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (a_drawBg) {            
            canvas.drawColor(Color.WHITE);
        }
        if (a_words != null) {
            canvas.save();
            {
                // Rotation is in degrees about the bitmap centre; save and restore keep it from
                // affecting anything drawn later on this canvas.
                canvas.rotate(a_rotation, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f);
                drawWords(canvas, a_words, TextMapGraphic.TEXT_ORIGIN_INDEX, TextMapGraphic.TEXT_END_INDEX, a_bitmapSize);
            }
            canvas.restore();
        }

        if (bitmap == null) {
            FlowLog.w(TAG, "Cannot get text map bitmap");
        }
        
        return bitmap;
    }
    
    // ========== Private Methods ================
	
    private static void drawWords(Canvas a_canvas, List<FlowTextCanvasElement> a_words, int a_botLeftIndex, int a_topRightIndex, float a_scale) {
        for (FlowTextCanvasElement word : a_words) {
            final float INITIAL_TEXT_SIZE = 10;
            float heightScaleOffset = 0;
            // Uses point 3 as the baseline origin and point 1 as the opposite corner, each scaled
            // by the bitmap side. For example, x 0.25 in a 400-pixel bitmap lands at 100.
            PointF origin = word.points.get(a_botLeftIndex); 
            PointF opposite = word.points.get(a_topRightIndex);
            
            s_wordPaint.setTextSize(INITIAL_TEXT_SIZE);
            s_wordPaint.getTextBounds(word.text, 0, word.text.length(), s_textBounds);     

            // Fits the height first: a box 40 pixels tall, with text bounds 8 pixels tall at size
            // 10, gives a scale of 5 and a size of 50.
            float tempScale = ((origin.y * a_scale - opposite.y * a_scale) / Math.abs((float)(s_textBounds.bottom - s_textBounds.top)));
            float finalTextSize = INITIAL_TEXT_SIZE * tempScale;
            s_wordPaint.setTextSize(finalTextSize);
            
            // Then the width may only shrink it: a 100-pixel box and 150-pixel text give 0.667, so
            // the size drops to about 33. A ratio of 1 or more leaves the height-based size.
            tempScale = ((opposite.x * a_scale - origin.x * a_scale) / s_wordPaint.measureText(word.text));
            if (tempScale < 1) {
                s_wordPaint.setTextSize(finalTextSize * tempScale);
            }
            
            s_wordPaint.getTextBounds(word.text, 0, word.text.length(), s_textBounds);
            // When the glyphs reach down to at least the descent, the baseline is raised by the
            // descent so the descenders stay inside the box.
            if ((int)s_wordPaint.descent() <= s_textBounds.bottom) {
                heightScaleOffset = s_wordPaint.descent();
            }
            
            a_canvas.drawText(word.text, origin.x * a_scale, (origin.y * a_scale) - heightScaleOffset, s_wordPaint);
        }
    }
}
