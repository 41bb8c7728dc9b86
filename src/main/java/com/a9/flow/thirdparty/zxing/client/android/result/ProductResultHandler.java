/*
 * Handles a scanned product code. Unlike most handlers, button 0 copies the raw product id. Button
 * 1 runs a web search on the normalized id, which ProductParsedResult keeps separately.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;

import com.a9.flow.R;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;

public final class ProductResultHandler extends ResultHandler {

	public ProductResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.zxing_button_copy, R.string.zxing_button_web_search);
	}

	@Override
	public void handleButtonPress(int index) {
		ProductParsedResult result = (ProductParsedResult) getResult();
		if (index == 0) {
			copyToClipboard(result.getProductID());
		} else {
			webSearch(result.getNormalizedProductID());
		}
	}

}
