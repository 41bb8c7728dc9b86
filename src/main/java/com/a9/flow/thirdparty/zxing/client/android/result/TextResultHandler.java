/*
 * Handles text results. Both actions use the display text: button 0 copies it, and button 1 sends
 * it as a web search query.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;

import com.a9.flow.R;
import com.google.zxing.client.result.ParsedResult;

/**
 * Plain text, and every type without a handler of its own.
 */
public final class TextResultHandler extends ResultHandler {

	public TextResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.zxing_button_copy, R.string.zxing_button_web_search);
	}

	@Override
	public void handleButtonPress(int index) {
		String text = getResult().getDisplayResult();
		if (index == 0) {
			copyToClipboard(text);
		} else {
			webSearch(text);
		}
	}

}
