/*
 * Shows a scanned QR payload as a text popup. The payload is parsed into readable text and a type
 * label, the view gets a QR source and icon with editing disabled, and tapping the content records
 * metrics and opens a details screen with the raw payload. Once tracked, the popup can add the
 * text to history.
 */
package com.a9.flow.popups;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.view.View;

import com.a9.flow.R;
import com.a9.flow.activities.QrcodeDetailsActivity;
import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.FlowResultHandler;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.ScanType;

/**
 * Popup for holding QR code information
 */
public class QrPopup extends TextPopup {

	/**
	 * Also prefixes the unique id, so two popups for the same payload share a uid.
	 */
	private static String TAG = "QrcodePopup";

	public QrPopup(PopupManager a_manager, PointF a_centroid, String a_qrcode, int a_id, boolean a_add_to_history,
			boolean a_isFloating) {
		super(a_manager, a_centroid, a_qrcode, a_id, TAG + "_" + a_qrcode);

		// Set after super() but before activation, so the first popUp already sees the floating
		// state.
		m_addToHistory = a_add_to_history;
		m_isFloatingPopup = a_isFloating;

		// Parsing must happen before setActive, because filling the view reads the result handler.
		parseString();
		a_manager.setActive(this);
	}

	@Override
	protected void parseString() {
		m_textResultHandler = new FlowResultHandler(m_text, m_manager.getActivity());
		m_readableText = ItemUtil.getQRReadableText(m_text);
		m_textTypeString = m_textResultHandler.getTypeString();
	}

	@Override
	protected void fillView() {
		super.fillView();

		setSource("QR code");
		setIcon(m_textResultHandler.getOverlayIconResource(true));

		disableEditButton();
		linkToDetailPage();
	}

	private void linkToDetailPage() {
		TextPopup.ViewCache viewCache = getViewCache();

		viewCache.content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MManager.incrementCount("ClickCountQrdetailpage");
				MManager.incrementCount("ClickCountQRDetailsFromOverlay");
				incrementClickToDetails();

				final Activity activity = m_manager.getActivity();

				Intent intent = new Intent(activity, QrcodeDetailsActivity.class);
				intent.putExtra(activity.getString(R.string.extraQR), m_text);

				activity.startActivity(intent);
			}
		});
	}

	@Override
	protected void addToHistory() {
		// Only popups that were tracked and allowed history are stored; database errors are logged
		// and not passed on.
		if (m_addToHistory && m_hasBeenTracked) {
			try {
				ProductHistory.addText(m_text, m_readableText, m_textTypeString, ScanType.QR_CODE);
			} catch (Exception e) {
				FlowLog.e(TAG, "Error inserting item into database", e);
			}
		}
	}
}
