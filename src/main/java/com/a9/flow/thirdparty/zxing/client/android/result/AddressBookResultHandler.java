/*
 * Handles a scanned contact card. Button 0 builds an insert-contact intent from the parsed fields
 * and starts the contacts app; button 1 copies the display text. Every field goes through
 * putExtra, so null or empty values are left out. A photo given beforehand through
 * setImageByteArray is attached as an extra data row.
 */
package com.a9.flow.thirdparty.zxing.client.android.result;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;

import com.a9.flow.R;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;

import java.util.ArrayList;

/**
 * Offers a contact card to the contacts app, with the photo set by setImageByteArray if any.
 */
public final class AddressBookResultHandler extends ResultHandler {
	/**
	 * The insert form takes at most three phone numbers and three emails. Values beyond these keys
	 * are dropped by putExtras.
	 */
	private static final String[] PHONE_KEYS = { ContactsContract.Intents.Insert.PHONE,
			ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE };
	private static final String[] EMAIL_KEYS = { ContactsContract.Intents.Insert.EMAIL,
			ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL };

	private byte[] mImageByteArray;

	public AddressBookResultHandler(Activity activity, ParsedResult result) {
		super(activity, result, R.string.zxing_button_add_contact, R.string.zxing_button_copy);
	}

	public void setImageByteArray(byte[] imageByteArray) {
		mImageByteArray = imageByteArray;
	}

	@Override
	public void handleButtonPress(int index) {
		if (index == 0) {
			addContact((AddressBookParsedResult) getResult());
		} else {
			copyToClipboard(getResult().getDisplayResult());
		}
	}

	private void addContact(AddressBookParsedResult result) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		// Only the first name and the first address are used, since the form has one slot for
		// each.
		putExtra(intent, ContactsContract.Intents.Insert.NAME, first(result.getNames()));
		putExtra(intent, ContactsContract.Intents.Insert.PHONETIC_NAME, result.getPronunciation());
		putExtras(intent, PHONE_KEYS, result.getPhoneNumbers());
		putExtras(intent, EMAIL_KEYS, result.getEmails());
		putExtra(intent, ContactsContract.Intents.Insert.POSTAL, first(result.getAddresses()));
		putExtra(intent, ContactsContract.Intents.Insert.COMPANY, result.getOrg());
		putExtra(intent, ContactsContract.Intents.Insert.JOB_TITLE, result.getTitle());
		putExtra(intent, ContactsContract.Intents.Insert.NOTES, result.getNote());
		// An empty array is treated like no photo, so no empty photo row is sent.
		if (mImageByteArray != null && mImageByteArray.length != 0) {
			ContentValues photo = new ContentValues();
			photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, mImageByteArray);
			ArrayList<ContentValues> data = new ArrayList<ContentValues>();
			data.add(photo);
			intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
		}
		launchIntent(intent);
	}

	private static void putExtras(Intent intent, String[] keys, String[] values) {
		if (values == null) {
			return;
		}
		// Pairs keys and values by index up to the shorter length. For example, five numbers fill
		// PHONE, SECONDARY_PHONE and TERTIARY_PHONE, and the last two are dropped.
		for (int i = 0; i < keys.length && i < values.length; i++) {
			putExtra(intent, keys[i], values[i]);
		}
	}

	private static String first(String[] values) {
		return values == null || values.length == 0 ? null : values[0];
	}

}
