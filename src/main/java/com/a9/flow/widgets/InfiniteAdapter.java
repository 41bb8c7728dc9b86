package com.a9.flow.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Allows developers to create an adapter which uses an infinite listview.
 * 
 * Usage of this program is as follows:
 * 
 * 1. Implement an adapter, which has the following characteristics: a. The
 * adapter must extend InfiniteAdapter. b. The adapter must implement
 * {@link #getNextPage()}, which is called when the end of the list is reached;
 * at this point the implementor can load the next set of data. When the
 * implementor is done, they should call {@link #notifyDataSetChanged()}
 * to notify the new data has been added to the list.
 * 
 * @param <T>
 *            - T is the type stored inside the adapter.
 */
public abstract class InfiniteAdapter<T> extends ArrayAdapter<T>
{

    /**
     * Constructs an instance of the InfiniteAdapter accepting the context,
     * resId, and list of items.
     * 
     * @param context
     *            - Context the resId belongs to.
     * @param resId
     *            - ResourceID of the adapter to be used to display the rows.
     * @param items
     *            - Items to be shown inside the listview.
     */
    public InfiniteAdapter(Context context, int resId, List<T> items)
    {
        // InfiniteListView casts its adapter to this type. After getNextPage adds items, call
        // setIsLoadingMoreItems(false) on the list, or no further page is ever requested.
        super(context, resId, items);
    }

    /**
     * In this method, the next set of data should be loaded.
     * 
     * This method will be called automatically when the user hits the last page
     * of the listview.
     */
    protected abstract void getNextPage();

}
