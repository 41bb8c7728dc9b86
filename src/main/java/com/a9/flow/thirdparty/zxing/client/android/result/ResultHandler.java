/*
 * Base of the scan-result actions. A subclass passes its button labels to the constructor and, in
 * handleButtonPress, calls the helpers here, which all end in launchIntent or the clipboard.
 * getButtonCount and getButtonText let the caller build the buttons, and the index the caller
 * passes back selects the action. The label order and the handleButtonPress branches must
 * therefore match.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;

/**
 * One handler per parsed type. Button 0 is the primary action; its text matches the type's blue
 * button in IconUtil. Button texts are string resource ids, used as menu titles.
 */
public abstract class ResultHandler {
	private final Activity mActivity;
	private final ParsedResult mResult;
	private final int[] mButtons;

	ResultHandler(Activity activity, ParsedResult result, int... buttons) {
		mActivity = activity;
		mResult = result;
		// The varargs array is stored as passed, with index 0 as the primary action.
		mButtons = buttons;
	}

	final ParsedResult getResult() {
		return mResult;
	}

	public final int getButtonCount() {
		return mButtons.length;
	}

	public final int getButtonText(int index) {
		// An index outside 0 to getButtonCount() - 1 throws ArrayIndexOutOfBoundsException.
		return mButtons[index];
	}

	public abstract void handleButtonPress(int index);

	public final ParsedResultType getType() {
		return mResult.getType();
	}

	final void openURL(String url) {
		launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	final void dialPhone(String telURI) {
		launchIntent(new Intent(Intent.ACTION_DIAL, Uri.parse(telURI)));
	}

	final void sendEmail(String[] to, String subject, String body) {
		// The mailto URI carries no address. Recipients go in EXTRA_EMAIL so that several can be
		// passed, and an empty list is left out.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		if (to != null && to.length != 0) {
			intent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		putExtra(intent, Intent.EXTRA_SUBJECT, subject);
		putExtra(intent, Intent.EXTRA_TEXT, body);
		launchIntent(intent);
	}

	final void sendSMS(String number, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		// The number goes into the smsto URI and the text into the sms_body extra. A null or empty
		// body adds nothing.
		putExtra(intent, "sms_body", body);
		launchIntent(intent);
	}

	final void webSearch(String query) {
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		launchIntent(intent);
	}

	final void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces whatever the clipboard held; the clip has no label.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	static void putExtra(Intent intent, String key, String value) {
		// Shared null-and-empty filter for all handlers, so absent parsed fields never reach the
		// target app as blank extras.
		if (value != null && value.length() > 0) {
			intent.putExtra(key, value);
		}
	}

	final void launchIntent(Intent intent) {
		// If no app can take the intent, the ActivityNotFoundException from startActivity passes
		// up to the caller of handleButtonPress.
		mActivity.startActivity(intent);
	}

}
