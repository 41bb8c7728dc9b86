/*
 * Base for popups that show one recognized text. A subclass fills m_readableText and
 * m_textResultHandler, for example from parseString. fillView chooses the compact or the detailed
 * layout, then hides the top filler and makes the root wrap its content. The detailed layout adds
 * a button row: the main button runs handler button 0, and the options button opens a dialog
 * listing every handler button. Child views are looked up once through a ViewCache kept in the
 * root view's tag.
 */
package com.a9.flow.popups;

import android.graphics.PointF;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.dialog.DialogBase;
import com.a9.flow.dialog.DialogList;
import com.a9.flow.util.FlowResultHandler;

/*
 * Base class for text based popups
 */
public abstract class TextPopup extends Popup {
    /**
     * source, textType and main are not assigned here and stay null unless a subclass sets them.
     */
    protected class ViewCache {
        View view = getView();
        View content = view.findViewById(R.id.text_popup_text_content);
        TextView text = (TextView) view.findViewById(R.id.text_popup_text);
        ImageView icon = (ImageView) view.findViewById(R.id.text_popup_icon);
        TextView source;
        View filler = view.findViewById(R.id.popup_top_filler);

        View buttonLayout = view.findViewById(R.id.text_popup_edit_btn_row);
        EditText edit = (EditText) view.findViewById(R.id.text_popup_edit);
        TextView textType;
        View main;
        ImageButton mainActionButton = (ImageButton) view.findViewById(R.id.text_popup_main_action);
        ImageButton editButton = (ImageButton) view.findViewById(R.id.text_popup_edit_button);
        ImageButton doneButton = (ImageButton) view.findViewById(R.id.text_popup_done_button);
        ImageButton optionsButton = (ImageButton) view.findViewById(R.id.text_popup_options_button);
    }

    protected static final String TAG = "TextPopup";
    protected FlowResultHandler m_textResultHandler;
    protected boolean m_isEditting = false;
    protected String m_text;
    protected String m_readableText;
    protected String m_textTypeString;

    protected TextPopup(PopupManager a_manager, PointF a_point, String a_text, int a_id, String a_uniqueId) {
        super(a_manager, a_point, a_id, a_uniqueId);

        m_text = a_text;
    }

    /**
     * Creates the cache on the first call for a view and reuses it from the tag afterwards.
     */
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

    abstract protected void parseString();

    @Override
    protected void fillView() {
        if (m_isCompact) {
            fillViewCompact();
        } else {
            fillViewDetailed();
        }

        ViewCache vc = getViewCache();
        // The filler is hidden in both modes; the wrap-content size is applied only when a root
        // view exists.
        vc.filler.setVisibility(View.GONE);
        if (m_view != null) {
            m_view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private void fillViewCompact() {
        ViewCache vc = getViewCache();
        // The read-only text and the edit box both start from the same readable text.
        vc.text.setText(m_readableText);
        vc.edit.setText(m_readableText);
        vc.buttonLayout.setVisibility(View.GONE);
        // In compact mode the content wraps its text and the button row is hidden.
        vc.content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void fillViewDetailed() {
        ViewCache vc = getViewCache();
        vc.text.setText(m_readableText);
        vc.edit.setText(m_readableText);
        vc.buttonLayout.setVisibility(View.VISIBLE);
        // Detailed mode fixes the content width from a dimension resource and needs
        // m_textResultHandler to be set before it runs.
        vc.content.setLayoutParams(new LinearLayout.LayoutParams((int)vc.view.getResources().getDimension(R.dimen.popup_content_width), LinearLayout.LayoutParams.WRAP_CONTENT));

        vc.mainActionButton.setImageResource(m_textResultHandler.getButtonIconResource());

        vc.mainActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View a_v) {
                performMainAction();
            }
        });

        vc.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View a_v) {
                showMoreActions();
            }
        });
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.popup_text;
    }

    @Override
    public boolean recreateOnOrientationChange() {
        return false;
    }

    @Override
    protected void popDown(boolean a_fast) {
        // Only delegates to the base class.
        super.popDown(a_fast);
    }

    protected void setSource(String a_source) {


    }

    protected void setIcon(int a_id) {
        ViewCache vc = getViewCache();
        vc.icon.setImageResource(a_id);
    }

    protected void showMoreActions() {
        //Get a custom dialog
        String[] dialog_items = new String[m_textResultHandler.getButtonCount()];
        // Dialog entry i holds the label of handler button i, so the clicked position can be
        // passed to the handler unchanged; a handler with 3 buttons gives entries for buttons 0, 1
        // and 2.
        for (int i = 0; i < m_textResultHandler.getButtonCount(); i++) {
            dialog_items[i] = m_manager.getActivity().getString(m_textResultHandler.getButtonText(i));
        }
        DialogList dialog = new DialogList(
                m_manager.getActivity(), m_manager.getActivity().getString(R.string.text_actions), dialog_items);

        dialog.setDialogListener(new DialogBase.CustomDialogListener() {
            @Override
            public void itemClicked(int position_clicked) {
                m_textResultHandler.handleButtonPress(position_clicked);
            }
        });
        dialog.setDismissOnClickOutside(true);
        dialog.show();
    }

    protected void performMainAction() {
        // The main action is handler button 0, the same action as the first entry in the options
        // dialog.
        m_textResultHandler.handleButtonPress(0);
    }

    protected void disableEditButton() {
        ViewCache vc = getViewCache();
        vc.editButton.setVisibility(View.GONE);
    }

    protected void enableEditButton() {
        ViewCache vc = getViewCache();
        vc.editButton.setVisibility(View.VISIBLE);
    }
}
