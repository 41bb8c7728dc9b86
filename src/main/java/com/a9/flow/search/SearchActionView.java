/*
 * Search text field built on ClearableEditText that sets itself up the same way whichever
 * constructor runs. Each constructor calls init, which applies the themed background, text style,
 * full-size layout params, a search IME action, single-line input, a hint and a leading search
 * icon.
 */
package com.a9.flow.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.a9.flow.R;
import com.a9.flow.thirdparty.ClearableEditText;

public class SearchActionView extends ClearableEditText {
	
	public SearchActionView(Context a_context, AttributeSet a_attrs, int a_defStyle) {
		super(a_context, a_attrs, a_defStyle);
		init(a_context);
	}

	public SearchActionView(Context a_context, AttributeSet a_attrs) {
		super(a_context, a_attrs);
		init(a_context);
	}

	public SearchActionView(Context a_context) {
		super(a_context);
		init(a_context);
	}

	private void init(Context a_context) {
		setBackgroundResource(R.drawable.style_editext_flowtheme);
		setTextColor(getResources().getColor(R.color.flow_white));
		// Runs after setTextColor, so any text color set in that style replaces flow_white.
		setTextAppearance(a_context, R.style.editTextFlowTheme);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		setThreshold(1);
		setSingleLine();
		setHint(R.string.search_products);
		setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_popup_search, 0, 0, 0);
	}

}
