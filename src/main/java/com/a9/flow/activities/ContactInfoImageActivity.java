/*
 * Shows the encoded image passed under ARG_IMAGE at full size; when the extra is missing,
 * MenuUtil.goHomeIfExtraIsNull gets null and nothing is decoded.
 */
package com.a9.flow.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.a9.flow.R;
import com.a9.flow.util.MenuUtil;

/**
 * Activity that shows the contact info image.
 */
public class ContactInfoImageActivity extends FlowBaseActivity {
	public static final String ARG_IMAGE = "arg_image";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_info_image);

		Bundle extras = getIntent().getExtras();
		// Bytes are decoded directly with no scaling, so the whole image is loaded into one
		// bitmap.
		byte[] image = extras.getByteArray(ARG_IMAGE);
		MenuUtil.goHomeIfExtraIsNull(this, image);
		if (image != null) {
			ImageView preview = (ImageView)findViewById(R.id.contact_large_image);
			preview.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
		}
	}
}
