/*
 * Draws a pinned section header over a ListView. The header view is measured and laid out together
 * with the list. After the rows are drawn in dispatchDraw, configureHeaderView asks the
 * AmazingAdapter to fill the header for the first visible position. It also shifts the header up
 * and fades it when the next section is about to reach the top. The header is not added as a child
 * here, so it is drawn by hand on every frame.
 */
package com.a9.flow.thirdparty;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the top visible section pinned above its rows. The header of
 * the next section pushes the pinned one up. The rows come from an {@link AmazingAdapter}.
 */
public class AmazingListView extends ListView {
    private View mHeaderView;
    private AmazingAdapter mAdapter;

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        requestLayout();
    }

    /**
     * A null adapter clears the list and the pinned header.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any adapter that is not an AmazingAdapter still fills the list, but it leaves this null,
        // so no pinned header is drawn.
        mAdapter = (adapter instanceof AmazingAdapter) ? (AmazingAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            // The header is measured here so that getMeasuredHeight is valid when
            // configureHeaderView runs.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            // Placed at the top by default; configureHeaderView may later shift it upward while
            // the next header pushes it.
            mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the rows so it covers them. It is skipped when the top row has no section.
        if (mHeaderView != null && configureHeaderView(getFirstVisiblePosition())) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    /**
     * Sets the pinned header for the section of the top row. Returns false when there is no
     * section to show.
     */
    private boolean configureHeaderView(int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return false;
        }
        int section = mAdapter.getSectionForPosition(position);
        if (section < 0) {
            return false;
        }
        int y = 0;
        int alpha = 255;
        View firstRow = getChildAt(0);
        int headerHeight = mHeaderView.getMeasuredHeight();
        // When the top row is the last of its section, the next section's header pushes this one
        // up and fades it.
        if (section + 1 < mAdapter.getSections().length
                && mAdapter.getPositionForSection(section + 1) == position + 1
                && firstRow != null && headerHeight > 0 && firstRow.getBottom() < headerHeight) {
            y = firstRow.getBottom() - headerHeight;
            // Example: a header 40 high and a top row ending at 30 give y = -10 and alpha = 255 *
            // 30 / 40 = 191. The multiplication comes first, so the integer division does not
            // round to zero.
            alpha = 255 * (headerHeight + y) / headerHeight;
        }
        mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
        // The header is laid out again only when its offset has changed, which avoids layout work
        // on frames where it stays put.
        if (mHeaderView.getTop() != y) {
            mHeaderView.layout(0, y, mHeaderView.getMeasuredWidth(), headerHeight + y);
        }
        return true;
    }
}
