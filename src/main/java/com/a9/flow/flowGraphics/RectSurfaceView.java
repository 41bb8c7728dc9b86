/*
 * Sets up a surface view for the text-canvas bounds. It follows the same constructor chain as the
 * overlay surface but sets m_holderChildrenCount to 3 and leaves Z order unchanged. initGraphic
 * returns a RectBoundsGraphic with null bounds, so draws only clear the surface until bounds are
 * present.
 */
package com.a9.flow.flowGraphics;

import android.content.Context;
import android.util.AttributeSet;

/**
 *
 * Surface used for drawing the text canvas bounds.
 *
 */
public class RectSurfaceView extends MySurfaceView
{

    public RectSurfaceView(Context a_context)
    {
        this(a_context, null);
    }

    public RectSurfaceView(Context a_context, AttributeSet a_attrs)
    {
        this(a_context, a_attrs, 0);
    }

    public RectSurfaceView(Context a_context, AttributeSet a_attrs, int a_defStyle)
    {
        super(a_context, a_attrs, a_defStyle);
        m_holderChildrenCount = 3;
    }

    @Override
    protected MySurfaceViewGraphic initGraphic()
    {
        return new RectBoundsGraphic(null);
    }
}
