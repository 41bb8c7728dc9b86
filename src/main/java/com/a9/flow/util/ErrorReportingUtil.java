/*
 * Keeps recent match error reports in memory, builds the click handler that lets a user send one,
 * and records how a send went. Each storeUpdate overload turns one kind of match into an
 * ErrorReport, attaches the decode frame FlowActivity holds for the FSE id, and stores the report
 * under the match key: the ASIN, the UCSKU or the brand display name. getErrorReport, the click
 * listener and ErrorReportingActivity, which receives the key as the "asin" extra, later find the
 * report by that same key. handleErrorReportServerResponse turns the send response into success
 * and failure counts.
 */
package com.a9.flow.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.a9.flow.R;
import com.a9.flow.activities.ErrorReportingActivity;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.dialog.DialogBase;
import com.a9.flow.dialog.DialogList;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.SCProductInfo;
import com.a9.vs.mobile.library.impl.jni.ServerResponse;
import com.valrorel.android.engine.library.errorreporting.FSEErrorReport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReportingUtil {
	private static final String TAG = ErrorReportingUtil.class.getSimpleName();
	private static final int MAP_SIZE = 30;
	private static final String STATUS = "status";
	private static final String MESSAGE = "message";
	private static final String CODE = "code";
	
	/**
	 * Access-ordered LinkedHashMap capped at 30: each get or put marks an entry as recent, and
	 * adding a 31st key drops the one accessed longest ago.
	 */
	private static final HashMap<String, ErrorReport> s_matchMap = new LinkedHashMap<String, ErrorReport>(MAP_SIZE, 0.75F, true) {
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, ErrorReport> eldest) {
			return size() > MAP_SIZE;
		}
	};
	
	/**
	 * A null FSE id is ignored silently; a match without an ASIN or basic product only logs a
	 * warning, and a report stored under an existing ASIN replaces the older one.
	 */
	public static synchronized void storeUpdate(String a_fseId, String a_fseQueryId, String a_barcode,
			Product amznProductmatch, int a_currentDegrees) {
		if (a_fseId != null) {
			if (amznProductmatch == null || amznProductmatch.getAsin() == null || amznProductmatch.getBasicProduct() == null) {
				FlowLog.w(TAG, "Cannot set up error report for FSE ID " + a_fseId);
			} else {
				// An absent or empty image URL is stored as "".
				String matchImageUrl = "";
				if (amznProductmatch.getBasicProduct() != null && amznProductmatch.getBasicProduct().getImageUrl() != null &&
						amznProductmatch.getBasicProduct().getImageUrl().length() > 0) {
					matchImageUrl = amznProductmatch.getBasicProduct().getImageUrl();
				}
				// The rotation passed on is 90 minus the current degrees: 0 gives 90, 90 gives 0,
				// and 180 gives -90.
				ErrorReport errorReport = new ErrorReport(a_fseId, a_fseQueryId, a_barcode, amznProductmatch.getAsin(),
						matchImageUrl, amznProductmatch.getBasicProduct().getTitle(), 90 - a_currentDegrees);
				s_matchMap.put(amznProductmatch.getAsin(), errorReport);
				setDecodeFrameForUniqueId(errorReport);
			}
		}
	}
	
	/**
	 * Keyed by UCSKU, with no query id or image URL.
	 */
	public static synchronized void storeUpdate(String a_fseId, String a_barcode, SCProductInfo a_match, int a_currentDegrees) {
		if (a_fseId != null) {
			if (a_match == null || a_match.getUCSKU() == null || a_match.getTitle() == null) {
				FlowLog.w(TAG, "Cannot set up error report for FSE ID " + a_fseId);
			} else {
				ErrorReport errorReport = new ErrorReport(a_fseId, null, a_barcode, a_match.getUCSKU(),
						null, a_match.getTitle(), 90 - a_currentDegrees);
				s_matchMap.put(a_match.getUCSKU(), errorReport);
				setDecodeFrameForUniqueId(errorReport);
			}
		}
	}

	/**
	 * Brand matches have no barcode; the display name serves as the key, the ASIN slot and the
	 * title, and the logo image name goes in the image URL slot.
	 */
	public static synchronized void storeUpdate(String a_fseId, String a_fseQueryId, String a_brandDisplayName,
			String a_brandFilterName, String a_brandLogoImageName, int a_currentDegrees) {
		if (a_fseId != null) {
			if (a_brandDisplayName == null) {
				FlowLog.w(TAG, "Cannot set up error report for FSE ID " + a_fseId);
			} else {
				ErrorReport errorReport = new ErrorReport(a_fseId, a_fseQueryId, null, a_brandDisplayName,
						a_brandLogoImageName, a_brandDisplayName, 90 - a_currentDegrees);
				s_matchMap.put(a_brandDisplayName, errorReport);
				setDecodeFrameForUniqueId(errorReport);
			}
		}
	}
	
	/**
	 * A frame with image data always replaces the report's frame; an empty one is stored only when
	 * the report has none yet, so it never overwrites an earlier good frame.
	 */
	private static void setDecodeFrameForUniqueId(ErrorReport a_report) {
		// Check if image is valid.
		FSEErrorReport.DecodeFrame decodeFrame = FlowActivity.getFSEFrameById(a_report.getUniqueId());

		if (decodeFrame.getImage() == null || decodeFrame.getImage().length == 0) {
			FlowLog.e(TAG, "Image from FSE is null or has length zero! ID=" + a_report.getUniqueId());
			if (a_report.getDecodeFrame() != null) {
				// If there's an existing image use that instead.
			} else {
				// No Image at all so just set it.
				a_report.setDecodeFrame(decodeFrame);
			}
		} else{
			FlowLog.i(TAG, "Image from FSE is valid");
			// Image is valid so set it
			a_report.setDecodeFrame(decodeFrame);
		}
	}
	
	/**
	 * A lookup counts as access and moves the entry away from eviction.
	 */
	public static synchronized ErrorReport getErrorReport(String a_id) {
		return s_matchMap.get(a_id);
	}

	/**
	 * Only a status of exactly "SUCCESS" counts as success; any other status counts a failure and
	 * logs code and message when present, a response with no status counts nothing, and unparsable
	 * JSON counts a failure.
	 */
	public static void handleErrorReportServerResponse(String a_serverResponse, ServerResponse.Type a_responseType) {
		 JSONObject jobj;
		try {
			jobj = new JSONObject(a_serverResponse);
		    if (jobj.has(STATUS)) {
		    	if (jobj.getString(STATUS).equals("SUCCESS")) {
	    			MManager.incrementCount("CountErrorReportSendSuccessful");
	    		}
	    		else {
	    			MManager.incrementCount("CountErrorReportSendFail");
	    			FlowLog.e(TAG,"status : " + jobj.getString(STATUS));
	    			if (jobj.has(CODE)) {
	    				FlowLog.e(TAG, "code : " + jobj.getString(CODE));
		    		}
		    		if (jobj.has(MESSAGE)) {
		    			FlowLog.e(TAG, "message : " + jobj.getString(MESSAGE));
		    		}
	    		}
		    }
		} catch (JSONException e) {
			FlowLog.e(TAG, "Error Report response parsing error" + e);
			MManager.incrementCount("CountErrorReportSendFail");
		}

	}
	
	public interface ErrorReportListenerCallback {
		public void onReady(View.OnClickListener listener);
	}
	
	/**
	 * The callback is invoked only when a report exists for the id; otherwise it is never called.
	 * The listener keeps the report found now, so a later replacement under the same key does not
	 * change what is sent.
	 */
	public static void getErrorReportingOnClickListener(final Activity a_activity, final String a_id,
			final ErrorReportListenerCallback a_listener, final boolean a_isFromPopup) {
		
		final ErrorReport errorReport = s_matchMap.get(a_id);
		if (errorReport != null) {
			View.OnClickListener errorReportingListener = new View.OnClickListener() {
				// Positions follow the order of dialog_items; any other position, including the
				// cancel entry, counts as cancel.
				private static final int DIALOG_REPORT = 0;
				private static final int DIALOG_ADD_INFO = 1;			
				@Override
				public void onClick(View v) {
					// The metric name records whether the click came from the overlay popup or the
					// details view.
					MManager.incrementCount(a_isFromPopup
							? "ClickCountErrorReportOverlay" : "ClickCountErrorReportDetails");
					
					String[] dialog_items = {a_activity.getString(R.string.report),
							a_activity.getString(R.string.add_more_information),
							a_activity.getString(R.string.dialogCancel)};
					
					DialogList myDialog = new DialogList(a_activity,
							a_activity.getString(R.string.report_dialog_title), dialog_items);
					myDialog.setDialogListener(new DialogBase.CustomDialogListener() {
						@Override
						public void itemClicked(int position_clicked) {
							if( position_clicked == DIALOG_REPORT) {
								MManager.incrementCount("ClickCountErrorReportDefault");
								FlowActivity.sendErrorReportToFse(errorReport);							
								Toast.makeText(a_activity, a_activity.getString(R.string.report_sent_toast), Toast.LENGTH_SHORT).show();
							} else if( position_clicked == DIALOG_ADD_INFO) {
								MManager.incrementCount("ClickCountErrorReportMoreDetails");
								Intent i = new Intent(a_activity, ErrorReportingActivity.class);
								// The activity gets the map key, not the report, under the "asin"
								// extra, even for UCSKU or brand keys.
								i.putExtra("asin", a_id);
								a_activity.startActivity(i);
							} else {
								// Just cancel
								MManager.incrementCount("ClickCountErrorReportCancel");
							}
						}
					});
					myDialog.setDismissOnClickOutside(true);
					myDialog.show();
				}
			};
			a_listener.onReady(errorReportingListener);
		}
	}
	
	/**
	 * Adds to the base report the matched item's image URL and title, plus the rotation to apply
	 * to the decode frame image.
	 */
	public static class ErrorReport extends FSEErrorReport {
		private String m_matchedImageUrl = "";
		private String m_matchedTitle = "";
		private int m_degreesToRotateImage;

		/**
		 * a_fseId becomes the unique id later used to look up the decode frame.
		 */
		public ErrorReport(String a_fseId, String a_queryId, String a_barcode, String a_asin, String a_matchedImageUrl,
				String a_matchedTitle, int a_degreesToRotateImage) {
			setUniqueId(a_fseId);
			setQueryId(a_queryId);
			setBarcode(a_barcode);
			setAsin(a_asin);
			setDegreesToRotateImage(a_degreesToRotateImage);
			m_matchedImageUrl = a_matchedImageUrl;
			m_matchedTitle = a_matchedTitle;
		}
		
		public String getMatchedImageUrl() {
			return m_matchedImageUrl;
		}

		public void setMatchedImageUrl(String a_matchedImageUrl) {
			m_matchedImageUrl = a_matchedImageUrl;
		}

		public String getMatchedTitle() {
			return m_matchedTitle;
		}

		public void setMatchedTitle(String a_matchedTitle) {
			m_matchedTitle = a_matchedTitle;
		}

		public int getDegreesToRotateImage() {
			return m_degreesToRotateImage;
		}

		public void setDegreesToRotateImage(int a_degreesToRotateImage) {
			m_degreesToRotateImage = a_degreesToRotateImage;
		}
	
	}

}
