/*
 * Handles a scanned link. Button 0 opens the URI in whatever app views it; button 1 copies the
 * same URI string rather than the display text.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;

import com.a9.flow.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;

public final class URIResultHandler extends ResultHandler {

	public URIResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.zxing_button_open_browser, R.string.zxing_button_copy);
	}

	@Override
	public void handleButtonPress(int index) {
		String uri = ((URIParsedResult) getResult()).getURI();
		if (index == 0) {
			openURL(uri);
		} else {
			copyToClipboard(uri);
		}
	}

}
