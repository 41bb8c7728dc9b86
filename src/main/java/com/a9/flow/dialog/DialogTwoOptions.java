/*
 * Builds a dialog with a title and two tappable rows, which report index 0 or 1 to the listener
 * and then dismiss the dialog. The inflated layout is kept in m_layout so that subclasses and the
 * description setters can reach its views after construction. A description area can be shown
 * later, either as plain text or as HTML with clickable links.
 */
package com.a9.flow.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a9.flow.R;

public class DialogTwoOptions extends DialogBase {

    protected int[] m_items = { R.id.item1, R.id.item2 };
    protected int[] m_itemsText = { R.id.item1_text, R.id.item2_text };
    /**
     * Kept after construction; DialogOneOption and both description setters look up views in it.
     */
    protected View  m_layout;

    public DialogTwoOptions(Activity a_activity, String a_title, String option1, String option2) {
        LayoutInflater inflater = (LayoutInflater) a_activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_layout = inflater.inflate(R.layout.flow_dialog_two_options,
                (ViewGroup) a_activity.findViewById(R.id.layout_root));

        TextView titleText = (TextView) m_layout.findViewById(R.id.dialog_title);
        titleText.setText(a_title);

        TextView itemText = (TextView) m_layout.findViewById(m_itemsText[0]);
        itemText.setText(option1);
        ((LinearLayout) m_layout.findViewById(m_items[0]))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Calls the listener without a null check, so setDialogListener must run
                        // before a row is tapped.
                        m_dialogListener.itemClicked(0);
                        m_dialog.dismiss();
                    }
                });

        itemText = (TextView) m_layout.findViewById(m_itemsText[1]);
        itemText.setText(option2);
        ((LinearLayout) m_layout.findViewById(m_items[1]))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        m_dialogListener.itemClicked(1);
                        m_dialog.dismiss();
                    }
                });

        AlertDialog.Builder builder = new AlertDialog.Builder(a_activity);
        builder.setView(m_layout);
        m_dialog = builder.create();
    }

    public void setDescription(String a_description) {
        // Sets the text and makes the description area visible; calling it again only replaces the
        // text.
        TextView dialogDescription = (TextView) m_layout.findViewById(R.id.description_text);
        dialogDescription.setText(a_description);
        ((LinearLayout) m_layout.findViewById(R.id.description_text_parent))
                .setVisibility(View.VISIBLE);
    }

    public void setHtmlDescription(String a_description) {
        TextView dialogDescription = (TextView) m_layout.findViewById(R.id.description_text);
        dialogDescription.setText(Html.fromHtml(a_description));
        // LinkMovementMethod makes links in the parsed HTML respond to taps instead of showing as
        // inert text.
        dialogDescription.setMovementMethod(LinkMovementMethod.getInstance());
        ((LinearLayout) m_layout.findViewById(R.id.description_text_parent))
                .setVisibility(View.VISIBLE);
    }
}
