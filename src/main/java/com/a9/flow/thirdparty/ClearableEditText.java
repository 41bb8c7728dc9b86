/*
 * Autocomplete text box with a clear control. A text watcher sets the close icon as the right
 * compound drawable whenever the text is not empty. onTouchEvent treats touches on that icon's
 * area as a clear action instead of passing them on. The same drawable instance is used both to
 * show the icon and for the hit test, so an identity comparison tells whether the control is
 * visible.
 */
package com.a9.flow.thirdparty;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * Text box with completions that shows a clear control at its right end while it holds text. A
 * touch on the control empties the box.
 */
public class ClearableEditText extends AutoCompleteTextView {
    private Drawable mClearDrawable;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // Bounds must be set because setCompoundDrawables uses the drawable's own bounds. They
        // also give the width used in the touch hit test.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including setText("") from the clear control, which
                // therefore hides the icon again.
                showClearControl(s.length() > 0);
            }
        });
    }

    /**
     * Sets or removes the right drawable and keeps the others (subclasses set a left icon).
     */
    private void showClearControl(boolean a_show) {
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = a_show ? mClearDrawable : null;
        // The call is skipped when the right drawable would not change, which avoids resetting the
        // drawables on every keystroke.
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCompoundDrawables()[2] == mClearDrawable
                && event.getX() >= getWidth() - getPaddingRight() - mClearDrawable.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
            }
            // Down and move events over the icon are consumed as well, so they never reach the
            // normal text handling.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
