/*
 * Button 0 passes none of the parsed network fields to the settings screen, so the user enters
 * them there. The copy button puts only the password on the clipboard, not the network name.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.a9.flow.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

/**
 * Opens the Wi-Fi settings for the user to join the network; the copy button gives the password.
 */
public final class WifiResultHandler extends ResultHandler {

	public WifiResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.zxing_button_wifi_settings, R.string.zxing_button_copy);
	}

	@Override
	public void handleButtonPress(int index) {
		if (index == 0) {
			launchIntent(new Intent(Settings.ACTION_WIFI_SETTINGS));
		} else {
			copyToClipboard(((WifiParsedResult) getResult()).getPassword());
		}
	}

}
