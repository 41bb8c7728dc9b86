/*
 * Sets up a surface view for overlay graphics. Every constructor chains to the three-argument one,
 * which sets m_holderChildrenCount to 1 and asks for media-overlay Z order, placing the surface
 * above a plain SurfaceView but below the window. initGraphic supplies a new OverlayGraphic.
 */
package com.a9.flow.flowGraphics;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Surface used for drawing overlay graphics.
 *
 */
public class OverlaySurfaceView extends MySurfaceView
{

    public OverlaySurfaceView(Context a_context)
    {
        this(a_context, null);
    }

    public OverlaySurfaceView(Context a_context, AttributeSet a_attrs)
    {
        this(a_context, a_attrs, 0);
    }

    public OverlaySurfaceView(Context a_context, AttributeSet a_attrs, int a_defStyle)
    {
        super(a_context, a_attrs, a_defStyle);
        m_holderChildrenCount = 1;
        setZOrderMediaOverlay(true);
    }

    @Override
    protected MySurfaceViewGraphic initGraphic()
    {
        return new OverlayGraphic(null, getContext());
    }
}
