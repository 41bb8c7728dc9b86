/*
 * Handles a scanned calendar event. Button 0 opens the calendar insert screen prefilled with the
 * event's times, title, location and description; button 1 copies its display text.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import com.a9.flow.R;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.ParsedResult;

public final class CalendarResultHandler extends ResultHandler {

	public CalendarResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.zxing_button_add_calendar, R.string.zxing_button_copy);
	}

	@Override
	public void handleButtonPress(int index) {
		CalendarParsedResult result = (CalendarParsedResult) getResult();
		if (index == 0) {
			addCalendarEvent(result);
		} else {
			copyToClipboard(result.getDisplayResult());
		}
	}

	/**
	 * An event without an end lasts the whole day when it starts on a date, else it ends as it starts.
	 */
	private void addCalendarEvent(CalendarParsedResult result) {
		Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
		long start = result.getStartTimestamp();
		long end = result.getEndTimestamp();
		if (end < 0) {
			// A negative end marks a missing one. For an all-day start, 24 * 60 * 60 * 1000L adds
			// 86,400,000 ms, and the long factor makes the sum a long.
			end = result.isStartAllDay() ? start + 24 * 60 * 60 * 1000L : start;
		}
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
		// The all-day flag follows the start only.
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, result.isStartAllDay());
		putExtra(intent, CalendarContract.Events.TITLE, result.getSummary());
		putExtra(intent, CalendarContract.Events.EVENT_LOCATION, result.getLocation());
		putExtra(intent, CalendarContract.Events.DESCRIPTION, result.getDescription());
		launchIntent(intent);
	}

}
