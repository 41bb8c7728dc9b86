/*
 * Handles a scanned e-mail address. Button 0 opens a mail composer through
 * ResultHandler.sendEmail, addressed to the parsed recipients with subject and body prefilled;
 * button 1 copies the display text.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;

import com.a9.flow.R;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;

public final class EmailAddressResultHandler extends ResultHandler {

	public EmailAddressResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.zxing_button_email, R.string.zxing_button_copy);
	}

	@Override
	public void handleButtonPress(int index) {
		EmailAddressParsedResult result = (EmailAddressParsedResult) getResult();
		if (index == 0) {
			sendEmail(result.getTos(), result.getSubject(), result.getBody());
		} else {
			copyToClipboard(result.getDisplayResult());
		}
	}

}
