package com.a9.flow.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.a9.flow.R;

/**
 * Allows a developer to create an androids listview with infinite scrolling
 * capabilities.
 * 
 * 1. Look at InfiniteAdapter description in order to see how to implement the
 * code.
 * 
 * 
 */
public class InfiniteListView extends ListView
{
    @SuppressWarnings("unused")
    private static final String TAG = InfiniteListView.class.getSimpleName();
    private View mLoadingRow;
    private boolean mIsLoadingMoreItems = false;

    /**
     * Constructs an instance of the infinite listview.
     * 
     * @param context
     *            - Context the InfiniteListView is in.
     * @param attrs
     *            - Attributes
     * @param defStyle
     *            - Default style
     */
    public InfiniteListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mLoadingRow = LayoutInflater.from(context).inflate(R.layout.flow_progress_bar_row, this, false);
        // The footer is added as not selectable and marks where more rows will appear. doneLoading
        // removes it, and setAdapter puts it back.
        addFooterView(mLoadingRow, false, false);
    }

    /**
     * Constructs an instance of the infinite listview.
     * 
     * @param context
     *            - Context the InfiniteListView is in.
     */
    public InfiniteListView(Context context)
    {
        this(context, null);
    }

    /**
     * Constructs an instance of the infinite listview.
     * 
     * @param context
     *            - Context the InfiniteListView is in.
     * @param attrs
     *            - Attributes
     */
    public InfiniteListView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * The adapter must be an InfiniteAdapter, or the cast throws ClassCastException. A null
     * adapter passes the cast, and the scroll listener then ignores it. A list refilled through
     * here gets its loading row back and pages again from its end.
     */
    @Override
    public final void setAdapter(ListAdapter adapter)
    {
        if (getFooterViewsCount() == 0)
        {
            addFooterView(mLoadingRow, false, false);
        }
        mIsLoadingMoreItems = false;
        super.setAdapter(adapter);

        final InfiniteAdapter<?> iAdapter = (InfiniteAdapter<?>) adapter;

        setOnScrollListener(new OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // This fires whenever the last row, which is the loading footer while attached,
                // scrolls into view.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && iAdapter != null)
                {
                    // onScroll repeats while the list bottom is visible. Setting the flag before
                    // getNextPage means only one page is requested until the flag is cleared
                    // again.
                    if (!mIsLoadingMoreItems)
                    {
                        iAdapter.notifyDataSetChanged();
                        mIsLoadingMoreItems = true;
                        iAdapter.getNextPage();
                    }
                }
            }
        });
    }

    /**
     * Removes the loading row and stops the infinite listview from loading
     * when the user scrolls to the bottom.
     */
    public void doneLoading()
    {
        removeFooterView(mLoadingRow);

        // Leaving the flag true stops the scroll listener from requesting another page until
        // setAdapter refills the list.
        mIsLoadingMoreItems = true;
    }

    /**
     * Indicates whether or not the infinite listview is currently loading a new
     * set of data.
     */
    public void setIsLoadingMoreItems(boolean mIsLoadingMoreItems)
    {
        // Pass false once a page has been added, so reaching the bottom again loads the next one.
        this.mIsLoadingMoreItems = mIsLoadingMoreItems;
    }

}
