/*
 * Forces end ellipsizing only when the layout sets no ellipsize mode. Any mode given in XML is
 * kept, since super has already applied the attributes.
 */
package com.a9.flow.thirdparty;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts text longer than its lines with an ellipsis at the end, also over several
 * lines (android:maxLines).
 */
public class EllipsizingTextView extends TextView {

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getEllipsize() == null) {
            setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
