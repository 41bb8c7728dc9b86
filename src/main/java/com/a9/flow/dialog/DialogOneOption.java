/*
 * Reuses the two-option dialog with an empty second label, then hides the divider and the second
 * row, so only index 0 can ever be reported.
 */
package com.a9.flow.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.a9.flow.R;

public class DialogOneOption extends DialogTwoOptions {

    public DialogOneOption(Activity a_activity, String a_title, String option1) {
        super(a_activity, a_title, option1, "");

        m_layout.findViewById(R.id.item_divider).setVisibility(View.GONE);
        ((LinearLayout) m_layout.findViewById(R.id.item2)).setVisibility(View.GONE);
    }
}
