/*
 * A surface view for text maps that builds on MySurfaceView, sets the inherited
 * m_holderChildrenCount to 3 and returns no graphic from initGraphic.
 */
package com.a9.flow.flowGraphics;

import android.content.Context;
import android.util.AttributeSet;

public class TextMapSurfaceView extends MySurfaceView {

    public TextMapSurfaceView(Context context) {
        this(context, null);
    }

    public TextMapSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextMapSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        m_holderChildrenCount = 3;
    }

	@Override
	protected MySurfaceViewGraphic initGraphic() {
		return null;
	}
}
