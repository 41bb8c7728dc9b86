package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;

import com.a9.flow.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TelParsedResult;

public final class TelResultHandler extends ResultHandler {
	private static final int[] BUTTONS = { R.string.zxing_button_dial, R.string.zxing_button_copy };

	public TelResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getButtonCount() {
		return BUTTONS.length;
	}

	@Override
	public int getButtonText(int index) {
		return BUTTONS[index];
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
