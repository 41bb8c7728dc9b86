package com.a9.flow.ocrbar;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.a9.flow.R;
import com.a9.flow.widgets.RotoTextView;

/**
 * Shows the item-not-recognized indicator in a RotoTextView for a limited time. All timers run on
 * the main looper.
 */
public class TextOrientationManager {
    private RotoTextView m_extendedView;

    private boolean m_isCentered = true;
    private boolean m_isAllowedToShow = true;
    private boolean m_isOrientationOrStuckMessageAlreadyShown = false;
    private boolean m_isOnPaused = false;
    /**
     * -1 means no angle yet. showIndicator does nothing until rotateUI supplies one.
     */
    private int m_currentDegrees = -1;

    private static final int MSG_HIDE_TEXT_ORIENTATION = 1;
    private static final int MSG_ANOTHER_SHOW_ATTEMPT = 2;

    private static final long SHOW_GENERIC_MESSAGE_TIME_MS = 1000*7;
    /**
     * 2500 ms when centered, otherwise 7000 ms.
     */
    private static final long SHOW_TEXT_INDICATOR_TIME_MS = 1000*2 + 500;

    private Handler m_handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_TEXT_ORIENTATION:
                    hideIndicator();
                    break;
                case MSG_ANOTHER_SHOW_ATTEMPT:
                    showIndicator();
                    break;
            }
        }
    };

    public TextOrientationManager(RotoTextView a_extendedView) {
        m_extendedView = a_extendedView;
    }

    public void resume() {
        m_isOnPaused = false;
        }

    public void pause() {
        // Clears both hide and show messages, so the indicator is hidden now. While paused,
        // showIndicator returns early, and resume does not reshow.
        m_handler.removeCallbacksAndMessages(null); // clear any pending msgs from queue.
        hideIndicator();
        m_isOnPaused = true;
        }

    /*
     * Hides the orientation warning message
     */
    public void hideCenteredTextOrientation() {
        hideIndicator();
    }
    
    /*
     * Shows the orientation warning message
     */
    public void show() {
        m_isAllowedToShow = true;
        m_isCentered = true;
        // Marks the message as shown so later rotateUI calls keep showing it instead of disabling
        // it.
        m_isOrientationOrStuckMessageAlreadyShown = true;
        update();
    }

    /*
     * Disables showing and hides the orientation warning message
     */
    public void hide() {
        m_isAllowedToShow = false;
        hideIndicator();
    }

    public void rotateUI(int a_currentDegrees) {
        m_currentDegrees = a_currentDegrees;
        // Unless show() has run since the last hide, a rotation disables showing. Otherwise the
        // indicator is redrawn at the new angle with a fresh timer.
        if (!m_isOrientationOrStuckMessageAlreadyShown) {
            m_isCentered = true;
            //EXCEPTION TO THE RULE - by default we do not show the individual orientation messages for orientation/stuck 
            m_isAllowedToShow = false;
            }
        update();
        }

    private void update() {
        if (!m_isAllowedToShow)
            return;
        // Abort handler/timer requests to hide (replace w. new timer)
        this.m_handler.removeMessages(MSG_HIDE_TEXT_ORIENTATION);
        showIndicator();

        // sets indicator to hide
        long sleepTime = m_isCentered ? SHOW_TEXT_INDICATOR_TIME_MS : SHOW_GENERIC_MESSAGE_TIME_MS; 
        this.m_handler.sendMessageDelayed(
                this.m_handler.obtainMessage(MSG_HIDE_TEXT_ORIENTATION), sleepTime);
        }

    private void showIndicator() {
        if (m_extendedView == null || m_currentDegrees == -1 || m_isOnPaused)
            return;
        // Abort handler/timer requests to show again
        this.m_handler.removeMessages(MSG_ANOTHER_SHOW_ATTEMPT);
    
        m_extendedView.setIsCentered(m_isCentered);
        m_extendedView.setCurrentDegrees(m_currentDegrees);

        m_extendedView.setText(m_extendedView.getContext().getString(R.string.itemNotRecognized));
        // Assumes the drawable is a BitmapDrawable; any other kind throws ClassCastException.
        m_extendedView.setImage(((BitmapDrawable) m_extendedView.getContext().getResources().getDrawable(R.drawable.btn_notification_help)).getBitmap());

        // Only 0 counts as horizontal; 90, 180 and 270 all set vertical.
        if(m_currentDegrees == 0)
            m_extendedView.setIsVerticalOrientation(false);
        else
            m_extendedView.setIsVerticalOrientation(true);

        this.m_extendedView.invalidate(); // request a redraw
        m_extendedView.setVisibility(View.VISIBLE);
        }

    private void hideIndicator() {
        // Resetting this means the next rotateUI disables showing until show() is called again.
        m_isOrientationOrStuckMessageAlreadyShown = false;
        if (!(m_extendedView == null))
            m_extendedView.setVisibility(View.INVISIBLE);
        }
}
