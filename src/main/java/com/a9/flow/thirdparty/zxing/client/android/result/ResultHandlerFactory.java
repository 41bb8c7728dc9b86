/*
 * Turns a raw decoded barcode Result into a ResultHandler suited to its content. The library
 * ResultParser parses the raw result, and the parsed type picks the handler class; every handler
 * is built from the same activity and parsed result. Types without a case, including TEXT, get a
 * TextResultHandler. The switch uses the library's ParsedResultType, not the enum in this
 * project's client.result package.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

public final class ResultHandlerFactory {
	private ResultHandlerFactory() {
	}
	
	public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
		ParsedResult result = parseResult(rawResult);
		ResultHandler resultHandler;
		switch (result.getType()) {
		case ADDRESSBOOK:
			resultHandler = new AddressBookResultHandler(activity, result);
			break;
		case EMAIL_ADDRESS:
			resultHandler = new EmailAddressResultHandler(activity, result);
			break;
		case PRODUCT:
			resultHandler = new ProductResultHandler(activity, result);
			break;
		case URI:
			resultHandler = new URIResultHandler(activity, result);
			break;
		case WIFI:
			resultHandler = new WifiResultHandler(activity, result);
			break;
		case GEO:
			resultHandler = new GeoResultHandler(activity, result);
			break;
		case TEL:
			resultHandler = new TelResultHandler(activity, result);
			break;
		case SMS:
			resultHandler = new SMSResultHandler(activity, result);
			break;
		case CALENDAR:
			resultHandler = new CalendarResultHandler(activity, result);
			break;
		default:
			resultHandler = new TextResultHandler(activity, result);	
		}
		return resultHandler;
	}

	/**
	 * Parses again instead of reusing an earlier parse, so calling both this and makeResultHandler
	 * parses the same result twice.
	 */
	public static ParsedResultType getResultType(Result rawResult) {
		return parseResult(rawResult).getType();
	}

	private static ParsedResult parseResult(Result rawResult) {
		return ResultParser.parseResult(rawResult);
	}

}
