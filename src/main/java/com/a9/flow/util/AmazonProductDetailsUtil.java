/*
 * Opens a product detail page in WebViewActivity with a tracking ref marker appended. The
 * application's RefMarker must have a non-empty prefix. If it does not, or if any other exception
 * occurs, the method logs the error and returns without opening anything.
 */
package com.a9.flow.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.a9.flow.FlowApplication;
import com.a9.flow.R;
import com.a9.flow.activities.WebViewActivity;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.RefMarker;

public class AmazonProductDetailsUtil {

    public static void openAmazonProductDetailsWebPage(Context mActivity, String detailPageURL) {
        try {
			FlowApplication application = (FlowApplication) FlowApplication.getAppContext();
			RefMarker refMarker = application.getRefMarker();

			if (refMarker.getPrefix()!=null && !refMarker.getPrefix().isEmpty()) {
				Intent detailsPageIntent = new Intent(mActivity, WebViewActivity.class);
				// The second parameter fills the path segment after /dp/, and the ref segment is
				// the marker's toString.
				detailsPageIntent.putExtra(mActivity.getString(R.string.extraUrl), String.format("http://www.amazon.com/dp/%s/ref=%s", detailPageURL, refMarker.toString()));
				mActivity.startActivity(detailsPageIntent);
				
				if(DebugUtil.isDebuggable(mActivity)){
					Toast.makeText(mActivity, refMarker.toString(), Toast.LENGTH_LONG).show();
				}

			} else {
				throw new Exception("Ref Marker is manadatory");
			}
		} catch (Exception e) {
			FlowLog.e("AmazonProductDetailsUtil", "Error in Ref Marker logging = " , e);	
		}
    }
}
