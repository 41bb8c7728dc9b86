/*
 * Shows a locked, content-free popup while the camera is paused. Tapping the activity's
 * camera_paused layout hides it, and popDown then tells the activity to resume. It draws no view
 * content, adds nothing to history, skips the shelf animation and is not rebuilt on rotation.
 */
package com.a9.flow.popups;

import android.view.View;
import android.widget.LinearLayout;

import com.a9.flow.R;

public class CameraPausedPopup extends Popup {
    public CameraPausedPopup(PopupManager a_manager) {
        super(a_manager);
        a_manager.setActive(this);
        lockWithoutX();

        // Looked up in the activity rather than in this popup's view; if that layout is absent,
        // setting the listener throws.
        LinearLayout lay = (LinearLayout)m_manager.getActivity().findViewById(R.id.camera_paused);

        lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                hide(false);
            }
        });

    }

    @Override
    protected void fillView() {

    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.camera_pause_popup;
    }

    @Override
    public boolean recreateOnOrientationChange() {
        return false;
    }

    @Override
    protected void popDown(boolean quick) {
        super.popDown(quick);
        // Resumes only after the base pop-down has run.
        m_manager.getActivity().resumeFromCameraPausedPopup();
    }
    @Override
    protected void animateToShelf() {
    }

    @Override
    protected void addToHistory() {

    }

    /**
     * @see com.a9.flow.popups.Popup#getViewCacheView()
     */
    @Override
    protected View getViewCacheView() {
        return null;
    }
}
