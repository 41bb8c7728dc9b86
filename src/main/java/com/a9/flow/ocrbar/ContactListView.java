/*
 * Shows a vertical list of tappable rows, one per detected email address, phone number or URL.
 * Each addItem call inflates a row, picks its icon from the type, and wires a click that records a
 * usage count and hands the row's current text to a zxing result handler running in the activity
 * given by setActivity. Rows react to clicks only once that activity is set; updateItem rewrites
 * the first row's text and removeAllItems empties the list.
 */
package com.a9.flow.ocrbar;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.metrics.MManager;
import com.google.zxing.Result;
import com.a9.flow.thirdparty.zxing.client.android.result.ResultHandlerFactory;
import com.a9.flow.util.TextScanUtil;
import com.a9.flow.util.TextType;

public class ContactListView extends LinearLayout {
    /**
     * Null until setActivity runs; clicks are ignored while it is null.
     */
    private Activity mActivity;

    public ContactListView(Context context) {
        super(context);
        // Rows stack top to bottom; each constructor sets this because a LinearLayout is
        // horizontal by default.
        setOrientation(LinearLayout.VERTICAL);
    }

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public ContactListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void addItem(String text, final TextType type, final boolean isFloating) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this view as parent but not attached, so the row gets this layout's
        // LayoutParams; addView attaches it at the end.
        ViewGroup itemLayout = (ViewGroup) inflater.inflate(R.layout.contact_entity_item_layout, this, false);
        ImageView enityTypeIcon = (ImageView) itemLayout.findViewById(R.id.entity_icon);
        final TextView title = (TextView) itemLayout.findViewById(R.id.title);
        // Floating rows keep the title width from the layout file; locked rows stretch the title
        // across the row.
        if (!isFloating) {
            title.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        }
        // Types other than EMAIL, PHONE and URL keep whatever icon the layout file sets.
        if (type == TextType.EMAIL) {
            enityTypeIcon.setImageResource(R.drawable.btn_email);
        } else if (type == TextType.PHONE) {
            enityTypeIcon.setImageResource(R.drawable.btn_phone);
        } else if (type == TextType.URL) {
            enityTypeIcon.setImageResource(R.drawable.btn_url);
        }
        // The watcher is attached before setText so the initial text passes through it too, and it
        // is added for every type, not only PHONE.
        title.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        title.setText(text);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before setActivity, a click does nothing, not even the count.
                if (mActivity != null) {
                    // The counter name pairs the overlay mode with the type, e.g. a URL row in a
                    // floating list increments ClickCountURLFromFloatingOverlay; other types count
                    // nothing but still reach the handler.
                    if (isFloating) {
                        if (type == TextType.URL) {
                            MManager.incrementCount("ClickCountURLFromFloatingOverlay");
                        } else if (type == TextType.EMAIL) {
                            MManager.incrementCount("ClickCountEmailFromFloatingOverlay");
                        } else if (type == TextType.PHONE) {
                            MManager.incrementCount("ClickCountPhoneFromFloatingOverlay");
                        }
                    } else {
                        if (type == TextType.URL) {
                            MManager.incrementCount("ClickCountURLFromLockedOverlay");
                        } else if (type == TextType.EMAIL) {
                            MManager.incrementCount("ClickCountEmailFromLockedOverlay");
                        } else if (type == TextType.PHONE) {
                            MManager.incrementCount("ClickCountPhoneFromLockedOverlay");
                        }
                    }
                    // Reads the title at click time, so text changed by updateItem or the
                    // formatting watcher is what gets handled, not the addItem argument.
                    String text = TextScanUtil.makeQRcodeFormat(title.getText().toString(), type);
                    // A zxing Result with no raw bytes, result points or barcode format; only the
                    // text is supplied, and button 0 is the handler's first action.
                    Result rawResult = new Result(text, null, null, null);
                    ResultHandlerFactory.makeResultHandler(mActivity, rawResult).handleButtonPress(0);
                }
            }

        });
        addView(itemLayout);
    }

    public void updateItem(String text) {
        // Touches only the first row; at least one row must have been added, as getChildAt(0)
        // gives null on an empty list.
        ViewGroup itemLayout = (ViewGroup) getChildAt(0);
        TextView title = (TextView) itemLayout.findViewById(R.id.title);
        title.setText(text);
    }

    public void removeAllItems() {
        removeAllViews();
    }
}
