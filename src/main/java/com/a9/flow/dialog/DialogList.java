/*
 * Builds a list dialog from a fixed layout of six rows. Each row whose index is below the item
 * count gets its text and a click handler, and the remaining rows are hidden. A tap reports the
 * row index to the listener set through DialogBase and then dismisses the dialog.
 */
package com.a9.flow.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a9.flow.R;

public class DialogList extends DialogBase {

    /**
     * Row container ids and their text ids must stay in step, index for index. Their length caps
     * the list at six items, and any extra items are ignored.
     */
    protected int[] m_items = { R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5,
            R.id.item6 };
    protected int[] m_itemsText = { R.id.item1_text, R.id.item2_text, R.id.item3_text,
            R.id.item4_text, R.id.item5_text, R.id.item6_text };

    public DialogList(Activity a_activity, String a_title, String[] a_items) {
        LayoutInflater inflater = (LayoutInflater) a_activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.flow_dialog_list,
                (ViewGroup) a_activity.findViewById(R.id.layout_root));

        TextView titleText = (TextView) layout.findViewById(R.id.dialog_title);
        titleText.setText(a_title);

        for (int i = 0; i < m_items.length; i++) {
            if (i < a_items.length) {
                // Copies the loop index into a final local so that each click handler reports its
                // own row.
                final int position = i;
                TextView itemText = (TextView) layout.findViewById(m_itemsText[i]);
                itemText.setText(a_items[i]);
                ((LinearLayout) layout.findViewById(m_items[i])).setVisibility(View.VISIBLE);
                ((LinearLayout) layout.findViewById(m_items[i]))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // The listener is called without a null check, so it must be set
                                // before any row is tapped.
                                m_dialogListener.itemClicked(position);
                                m_dialog.dismiss();
                            }
                        });
            }
            else {
                LinearLayout itemLayout = (LinearLayout) layout.findViewById(m_items[i]);
                // Example: with three items, rows 0 to 2 are visible and rows 3 to 5 are GONE, so
                // they take no space.
                itemLayout.setVisibility(View.GONE);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(a_activity);
        builder.setView(layout);
        m_dialog = builder.create();
    }

}
