/*
 * Shows a small floating tag for a piece of recognized text of a known type. The constructor
 * converts the text into the handler's formatted string with TextScanUtil, builds a
 * FlowResultHandler from it and registers the popup as active. fillView makes the whole popup one
 * tap target that runs handler button 0, and takes its icon from the handler.
 */
package com.a9.flow.popups;

import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.a9.flow.R;
import com.a9.flow.util.FlowResultHandler;
import com.a9.flow.util.TextScanUtil;
import com.a9.flow.util.TextType;

/**
 * Popup for text tags
 */
public class TextTagPopup extends Popup {
    protected class ViewCache {
        View view = getView();
        View content = view.findViewById(R.id.text_popup_text_content);
        ImageView icon = (ImageView) view.findViewById(R.id.text_popup_icon);
        View filler = view.findViewById(R.id.popup_top_filler);
    }

    protected TextType m_textType;
    protected String m_text;
    protected FlowResultHandler m_textResultHandler;
    protected String m_readableText;
    protected String m_textTypeString;

    public TextTagPopup(PopupManager a_manager, PointF a_point, String a_text, TextType a_type, int a_id) {
        // The unique id is built from the text, so "abc" gives "Popup_abc" and equal texts give
        // equal ids.
        super(a_manager, a_point, a_id, "Popup_" + a_text);
        m_readableText = a_text;
        m_textType = a_type;
        m_isFloatingPopup = true;

        // The handler gets the formatted string, while m_readableText keeps the text as it was
        // passed in.
        m_text = TextScanUtil.makeQRcodeFormat(m_readableText, m_textType);

        m_textResultHandler = new FlowResultHandler(m_text, m_manager.getActivity());
        m_textTypeString = TextScanUtil.getTypeString(m_textType);

        // Registers the popup as active only after the handler and type string exist.
        a_manager.setActive(this);
    }

    protected ViewCache getViewCache() {
        ViewCache vc;

        View v = getView();
        vc = (ViewCache) v.getTag();
        if (vc == null) {
            vc = new ViewCache();
            v.setTag(vc);
        }
        return vc;
    }

    @Override
    protected View getViewCacheView() {
        return getViewCache().view;
    }

    @Override
    protected void addToHistory() {
    }

    @Override
    protected void fillView() {
        ViewCache vc = getViewCache();
        vc.filler.setVisibility(View.GONE);
        if (m_view != null) {
            m_view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        // The whole root view is the tap target, and a tap runs handler button 0.
        m_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View a_v) {
                m_textResultHandler.handleButtonPress(0);
            }
        });

        // The icon comes from the handler's overlay icon, asked for with false.
        vc.icon.setImageResource(m_textResultHandler.getOverlayIconResource(false));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.popup_text_tag;
    }

    @Override
    public boolean recreateOnOrientationChange() {
        return false;
    }

}
