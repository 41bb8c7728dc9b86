/*
 * Placeholder popup for content that is still loading. It passes position, id and asin to the base
 * Popup, records whether it floats and registers itself as the manager's active popup. Its layout
 * is popup_loading, and fillView adds nothing to it. It is kept out of history and not recreated
 * on orientation change, and handleError hands errors to the base class's PISA error handling.
 */
package com.a9.flow.popups;

import android.graphics.PointF;
import android.view.View;

import com.a9.flow.R;

/**
 * Popup that represents a still loading popup.
 */
public class LoadingPopup extends Popup
{       
    public LoadingPopup(PopupManager manager, PointF position, int id, String asin, boolean isFloatingPopup)
    {
        super(manager, position, id, asin);
        // This is set after the super constructor returns, so code run inside that constructor
        // still sees the field's earlier value.
        m_isFloatingPopup = isFloatingPopup;
        manager.setActive(this);
    }

    // ------------------------------------------------------------------------
    // -- ViewCache
    // ------------------------------------------------------------------------
    private class ViewCache
    {
        View view;

        ViewCache()
        {
            view = getView();
        }
    }
    /**
     * The holder is stored as the root view's tag: the first call creates it, and later calls on
     * the same view return it. The cast requires that tag to be null or a ViewCache.
     */
    protected ViewCache getViewCache()
    {
        View rootView = getView();
        ViewCache holder = (ViewCache) rootView.getTag();
        if (holder == null) {
            holder = new ViewCache();
            rootView.setTag(holder);
        }
        return holder;
    }

    @Override
    protected View getViewCacheView()
    {
        return getViewCache().view;
    }

    // ------------------------------------------------------------------------
    // -- Virtual functions
    // ------------------------------------------------------------------------
    @Override
    protected void addToHistory() {}

    @Override
    protected int getLayoutResourceId() {
        return R.layout.popup_loading;
    }

    protected void fillView() {   
    }

    @Override
    public boolean recreateOnOrientationChange() {
        return false; // -- Dont recreate view.
    }

    public void handleError() {
        super.handlePISAError();
    }

}
