/*
 * Handles a scanned text message. Button 0 opens a message composer for the first parsed number
 * only, with the body prefilled; button 1 copies the display text.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;

import com.a9.flow.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;

public final class SMSResultHandler extends ResultHandler {

	public SMSResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.zxing_button_sms, R.string.zxing_button_copy);
	}

	@Override
	public void handleButtonPress(int index) {
		SMSParsedResult result = (SMSParsedResult) getResult();
		if (index == 0) {
			sendSMS(result.getNumbers()[0], result.getBody());
		} else {
			copyToClipboard(result.getDisplayResult());
		}
	}

}
