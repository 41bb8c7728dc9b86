/*
 * Handles a scanned location. Button 0 passes its geo URI to openURL, so any app that views that
 * URI can show it; button 1 copies the display text.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;

import com.a9.flow.R;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;

public final class GeoResultHandler extends ResultHandler {

	public GeoResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.zxing_button_show_map, R.string.zxing_button_copy);
	}

	@Override
	public void handleButtonPress(int index) {
		GeoParsedResult result = (GeoParsedResult) getResult();
		if (index == 0) {
			openURL(result.getGeoURI());
		} else {
			copyToClipboard(result.getDisplayResult());
		}
	}

}
