/*
 * Base for overlays that paint themselves onto a supplied Canvas.
 */
package com.a9.flow.flowGraphics;

import android.graphics.Canvas;

public abstract class FlowGraphic {

    public abstract void draw(Canvas a_canvas);
}
