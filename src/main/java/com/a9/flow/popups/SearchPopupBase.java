/*
 * Holds the behaviour shared by search popups, where the subclass supplies the EditText. An editor
 * action submits the trimmed query to NewSearchActivity. The soft keyboard is requested again on a
 * timer until the input method reports a result or 14 tries have been made. The query, cursor and
 * shown-results state carry over a rotation. Search popups stay off the shelf and out of history,
 * and are not recreated on rotation.
 */
package com.a9.flow.popups;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.a9.flow.activities.NewSearchActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for search popup
 */
public abstract class SearchPopupBase extends Popup implements TextView.OnEditorActionListener, TextWatcher {

    /**
     * Snapshot returned by beforeRotationChanged and handed back to afterRotationChanged.
     */
    private class RotationInfo {
        String query;
        int selection;
        boolean showResults;
    }
    static protected final int MAX_HEIGHT = 250;
    /**
     * Last query actually submitted; after a rotation it decides whether to resubmit.
     */
    protected String m_currentSearchString;
    protected String m_lastText = null;
    protected String m_initialSearch = "";
    protected int m_softKeyboardCount;
    protected boolean m_softKeyboardShowing;

    public SearchPopupBase(PopupManager manager) {
        super(manager);
    }

    abstract protected EditText getTextView();

    /**
     * Resetting the count to 1 makes the first try wait 100 ms.
     */
    protected void schedSoftKeyboard() {
        m_softKeyboardShowing = false;
        m_softKeyboardCount = 1;
        doSchedSoftKeyboard();
    }

    protected void doSchedSoftKeyboard() {
        final EditText tv = getTextView();

        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // one task per timer: cancelling ends its thread once this run returns
                t.cancel();
                // The delay is count*100 ms, capped at 1000. Starting from count 1, the tries wait
                // 100, 200 and so on up to 1000 ms. The count is compared and then incremented, so
                // showSoftInput is called at most 14 times, and retries stop earlier once the
                // receiver sets the flag.
                if (!m_softKeyboardShowing && (m_softKeyboardCount++) < 15) {
                    InputMethodManager imm = (InputMethodManager) m_manager.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            // Any result code counts as shown and stops the retries.
                            m_softKeyboardShowing = true;
                        }
                    });
                    doSchedSoftKeyboard();
                }

            }
        }, Math.min((m_softKeyboardCount * 100), 1000));
    }

    protected void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) m_manager.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getTextView().getWindowToken(), 0);
    }

    @Override
    protected Object beforeRotationChanged() {
        EditText tv = getTextView();
        RotationInfo ri = new RotationInfo();

        ri.query = tv.getText().toString();
        ri.selection = tv.getSelectionEnd();
        // Results are reopened only when the box is non-empty and still holds the last submitted
        // query, not a half-edited one.
        ri.showResults = ri.query.length() > 0 && ri.query.equals(m_currentSearchString);
        return ri;
    }

    @Override
    protected void afterRotationChanged(Object o) {
        RotationInfo ri = (RotationInfo) o;
        EditText tv = getTextView();
        tv.setText(ri.query);
        // Only a positive cursor position is restored.
        if (ri.selection > 0)
        {
            tv.setSelection(ri.selection);
        }
        if (ri.showResults) {
            showSearchResults();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        showSearchResults();
        return true;
    }

    protected void showSearchResults() {
        EditText tv = getTextView();

        // The query is trimmed, so input made only of spaces is also ignored and leaves
        // m_currentSearchString unchanged.
        String query = tv.getText().toString().trim();
        if (query.length() == 0) {
            return; // ignore empty searches.
        }
        m_currentSearchString = query;
        hideSoftKeyboard();

        Intent i = new Intent(m_manager.getActivity(), NewSearchActivity.class);
        i.putExtra("intent_extra_search_terms", query);
        m_manager.getActivity().startActivity(i);
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    protected void popDown(boolean a_fast) {
        // Hides the keyboard before the popup goes down, while the text view's window token is
        // still available.
        hideSoftKeyboard();
        super.popDown(a_fast);
    }

    @Override
    public boolean isSearchPopup() {
        return true;
    }

    @Override
    protected void animateToShelf() {
        return; // Don't add a search popup to the shelf.
    }

    @Override
    public boolean recreateOnOrientationChange() {
        return false;
    }

    @Override
    protected void addToHistory() {
        // Don't add a search popup to history.
    }

    @Override
    protected View getViewCacheView() {
        // No view cache is used here, so null is returned.
        return null;
    }
}
