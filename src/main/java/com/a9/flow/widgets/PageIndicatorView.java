/*
 * Shows a row of ImageViews, one per page, where only the current page uses the active drawable.
 * Pages come from the pageCount attribute when the view is built with attributes, or from
 * setPageCount. setCurrentPageNumber swaps the drawables of the old and new page. The
 * attribute-less constructor leaves m_images null, so setPageCount must come before
 * setCurrentPageNumber.
 */
package com.a9.flow.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.a9.flow.R;

import java.util.ArrayList;
import java.util.List;

/// <summary>
/// Page index notifier, showing dot pictures to point out which page is being shown.
/// Use custom attribute PageCount to set the number of "pages" to be displayed.
/// </summary>
public class PageIndicatorView extends LinearLayout
{

    private List<ImageView> m_images;
    private int m_currentPageNumber;
    private int m_selectedPageImageResourceId = R.drawable.icn_help_active;
    private int m_nonSelectedPageImageResourceId = R.drawable.icn_help_inactive;

    ///
    /// Constructor without custom attributes; no pages are created until setPageCount is called.
    ///
    public PageIndicatorView(Context context)
    {
        super(context);
    }
    
    public PageIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs)
    {
        TypedArray typedArray;
        int pageCount = 0;

        if (null != attrs)
        {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView);

            try
            {
                // Falls back to three pages when the attribute is absent.
                pageCount = typedArray.getInt(R.styleable.PageIndicatorView_pageCount, 3);
            }
            catch (Exception exception)
            {
                // Returning here leaves m_images null and adds no views; the finally block still
                // recycles the array.
                return;
            }
            finally
            {
                typedArray.recycle();
            }

        }

        m_images = new ArrayList<ImageView>(pageCount);

        for (int i = 0; i < pageCount; i++)
        {
            ImageView img = new ImageView(getContext());
            img.setScaleType(ImageView.ScaleType.CENTER);
            img.setImageResource(m_nonSelectedPageImageResourceId);
            addView(img);
            m_images.add(img);
        }

        // With zero pages, this returns at the size check without touching any image.
        setCurrentPageNumber(0);
    }


    public int getCurrentPageNumber()
    {
        return m_currentPageNumber;

    }

    public void setCurrentPageNumber(int currentPageNumber)
    {
        // Negative numbers pass this check and then fail in get. With three pages, 3 throws
        // IllegalArgumentException and 2 is accepted.
        if (currentPageNumber >= m_images.size() && m_images.size() != 0)
        {
            throw new IllegalArgumentException(String.format(
                    "Current page (%d) must be lower than total number of pages (%d)", 
                    currentPageNumber, m_images.size()));
        }

        if (m_images.size() == 0)
        {
            return;
        }

        // Deselects before selecting, so passing the current number leaves that image selected.
        m_images.get(m_currentPageNumber).setImageResource(m_nonSelectedPageImageResourceId);
        m_images.get(currentPageNumber).setImageResource(m_selectedPageImageResourceId);
        m_currentPageNumber = currentPageNumber;

    }

    public void setPageCount(int pageCount)
    {
        if (m_images != null)
        {
            for (ImageView img : m_images)
            {
                removeView(img);
            }
            m_images.clear();
        }

        // A count of zero or less leaves an empty list and no views, and getCurrentPageNumber
        // still returns the old value.
        if (pageCount > 0)
        {

            m_images = new ArrayList<ImageView>(pageCount);

            for (int i = 0; i < pageCount; i++)
            {
		        ImageView img = new ImageView(getContext());
		        img.setScaleType(ImageView.ScaleType.CENTER);
		        img.setImageResource(m_nonSelectedPageImageResourceId);
                addView(img);
                m_images.add(img);
            }
            m_currentPageNumber = 0;
            setCurrentPageNumber(m_currentPageNumber);
        }
    }
}
