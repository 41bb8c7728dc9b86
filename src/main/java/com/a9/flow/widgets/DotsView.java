/*
 * Draws one copy of a bitmap centred on each point of a list. setDots replaces the list and
 * requests a redraw. onDraw uses the bitmap from setDotsImageResource, so that call must come
 * before setDots with a non-empty list.
 */
package com.a9.flow.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Small view class to show list of dots on particular location.
 *
 */
public class DotsView extends View
{
    private List<PointF> mDots = null;
    private Bitmap mBitmap = null;
    private Paint mPaint = null;
    private int mDotSize = 0;

    public DotsView(Context context)
    {
        super(context);
        init();
    }

    public DotsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public DotsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public void setDotsImageResource(int nImageResource)
    {
        // The resource must be a BitmapDrawable, or this cast throws ClassCastException.
        mBitmap = ((BitmapDrawable) getResources().getDrawable(nImageResource)).getBitmap();
        // Only the width is kept, so dots are centred as if the bitmap were square.
        mDotSize = mBitmap.getWidth();
    }

    public void init()
    {
        this.mPaint = new Paint();
        this.mPaint.setFilterBitmap(true);
    }

    public void setDots(List<PointF> dots)
    {
        mDots = dots;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (null != mDots)
        {
            // mDotSize / 2 is integer division: a 15-pixel bitmap gives an offset of 7, half a
            // pixel off centre.
            for (PointF dot : mDots)
                canvas.drawBitmap(mBitmap, dot.x - mDotSize / 2, dot.y - mDotSize / 2, mPaint);
        }
    }

}
