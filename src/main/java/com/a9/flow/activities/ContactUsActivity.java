/*
 * Offers three button handlers that open the customer-service web page, dial its phone number or
 * compose an app-feedback email. Each target value comes from the application object. Every
 * handler wraps its work in a catch-all that only logs, so a failure leaves the screen unchanged.
 */
package com.a9.flow.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.a9.flow.FlowApplication;
import com.a9.flow.R;
import com.a9.flow.logging.FlowLog;

import java.net.MalformedURLException;
import java.net.URL;

public class ContactUsActivity extends FlowBaseActivity {

	private static final String TAG = "ContactUsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);
	}

	public void emailAmazonCustomerService(View view) {
		try{
			String amazonContactURL = ((FlowApplication) getApplication()).getAmazonContactURL();

			// Set the URL up to work properly with the scheme
			if (!amazonContactURL.startsWith("http://") && !amazonContactURL.startsWith(
					"https://")) {
				amazonContactURL = "https://" + amazonContactURL;
			}

			try {
				URL url = new URL(amazonContactURL);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
				startActivity(intent);
			} catch (MalformedURLException e) {
				FlowLog.e(TAG, "Malformed URL");
			}
		} catch (Exception e) {
			FlowLog.e(TAG, "Expception emailing Amazon Customer Service" + e);
		}
	}

	public void callAmazonCustomerService(View view) {
		try{
			String amazonCustomerServicePhone = ((FlowApplication) getApplication()).getAmazonCustomerServicePhone();
			// A bare number goes through Uri.fromParts, which encodes it, while a value already
			// starting with "tel:" is parsed as is; either way ACTION_DIAL only fills the dialer
			// and does not place the call.
			if (!amazonCustomerServicePhone.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", amazonCustomerServicePhone, null));
				startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(
						((FlowApplication) getApplication()).getAmazonCustomerServicePhone()));
				startActivity(intent);
			}
		} catch (Exception e) {
			FlowLog.e(TAG, "Expception calling Amazon Customer Service" + e);
		}

	}

	public void sendAppFeedback(View view) {
		try {

			// Stays empty if the package lookup fails, so the footer then shows no version.
			String version_num = "";
			try {
				version_num = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				FlowLog.e(TAG, "Unable to collect version name", e);
			}
			String device = Build.MODEL;

			// ACTION_SENDTO with a mailto URI restricts the chooser to email apps, addressed to
			// the configured feedback address.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", ((FlowApplication) getApplication()).getFeedbackEmailAddress(), null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedbackEmailSubject));
			// The body is the footer string followed by the app version and device model, e.g.
			// "<footer> <version> on <model>", after two blank lines left for the user's text.
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<br /><br /><p>"+getString(R.string.feedbackEmailFooter) + " " + version_num + " on " + device+"</p>"));
			startActivity(Intent.createChooser(emailIntent, "Send Email"));
		} catch (Exception e) {
			FlowLog.e(TAG, "Expception emailing App Feedback " + e);
		}
	}
}
