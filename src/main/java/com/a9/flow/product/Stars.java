/*
 * Rating bar whose constructor passes the platform's small rating bar style as the default style
 * attribute, so layouts that use it need not name one.
 */
package com.a9.flow.product;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * Shows a product or review rating as small stars. It only displays; users cannot change it.
 */
public class Stars extends RatingBar {
    public Stars(Context a_context, AttributeSet a_attrs) {
        super(a_context, a_attrs, android.R.attr.ratingBarStyleSmall);
    }
}
