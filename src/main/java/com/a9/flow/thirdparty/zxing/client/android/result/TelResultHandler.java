/*
 * Handles a scanned phone number. Button 0 opens the dialer with the tel URI without placing the
 * call; button 1 copies the bare number rather than the display text.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;

import com.a9.flow.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TelParsedResult;

public final class TelResultHandler extends ResultHandler {

	public TelResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.zxing_button_dial, R.string.zxing_button_copy);
	}

	@Override
	public void handleButtonPress(int index) {
		TelParsedResult result = (TelParsedResult) getResult();
		if (index == 0) {
			dialPhone(result.getTelURI());
		} else {
			copyToClipboard(result.getNumber());
		}
	}

}
