/*
 * Shows a product popup for a scanned barcode. The constructor starts no lookup and only stores
 * the barcode, decode id and flags, then activates the popup. The caller later passes the catalog
 * ASINs for the barcode to onBarcodeReady. With at least one ASIN, it looks up the first and keeps
 * the rest as alternates; otherwise it reports not-found. onProductReady records the result for
 * error reporting, hands it to the base class and adds it to history.
 */
package com.a9.flow.popups;

import android.graphics.PointF;

import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;
import com.a9.flow.product.FlowProductLookup;
import com.a9.flow.product.FlowProductLookupListener;
import com.a9.flow.util.ErrorReportingUtil;
import com.a9.flow.util.ScanType;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.ProductField;

import java.util.EnumSet;
import java.util.List;

public class BarcodeProductPopup extends ProductPopupBase {
    private static final String TAG = "BarcodeProductPopup";

    private String m_barcode;
    private String m_fseId;

    public BarcodeProductPopup(PopupManager a_manager, PointF a_centroid, String a_barcode, int a_id, boolean a_addToHistory, boolean a_isFloating, String a_decodeId) {
        super(a_manager, a_centroid, a_id, TAG + "_" + a_barcode);
        m_fseId = a_decodeId;
        m_barcode = a_barcode;
        m_addToHistory = a_addToHistory;
        m_isFloatingPopup = a_isFloating;
        a_manager.setActive(this);
    }

    @Override
    public void onProductReady(Product productInfo) {
        // The query id is passed as null here and the barcode takes its place, unlike the ASIN
        // popup.
        ErrorReportingUtil.storeUpdate(m_fseId,null, m_barcode, productInfo, m_manager.getDegrees());
        super.onProductReady(productInfo);

        addToHistory();
    }

    public void onBarcodeReady(List<String> asins) {
        // Both branches record a metric string keyed by the barcode; only the failure branch also
        // increments a count.
        if (asins != null && !asins.isEmpty()) {
            MManager.addString("BarcodeDecodeConfirmString", m_barcode);
            new FlowProductLookup(m_manager.getActivity(), asins.get(0), this, EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.THUMBNAIL));

            if (asins.size() > 1) {
                // With asins [A, B, C], A is looked up and [B, C] become alternates; subList
                // returns a view backed by the caller's list, not a copy.
                setAlternateAsins(asins.subList(1, asins.size()));
            }
            // Called right after the lookup is started, before any product arrives.
            setNoError();
        } else {
            MManager.incrementCount("BarcodeCatalogfailCount");
            MManager.addString("BarcodeDecodeCatalogFailString", m_barcode);

            // Packages the barcode as a BARCODE-type not-found report and hands it to
            // onProductNotFound.
            FlowProductLookupListener.FlowProductNotFoundInfo notFoundInfo = new FlowProductLookupListener.FlowProductNotFoundInfo();
            notFoundInfo.setRequestType(FlowProductLookupListener.RequestType.BARCODE);
            notFoundInfo.setBarcode(m_barcode);

            onProductNotFound(notFoundInfo);
        }
    }

    @Override
    protected void addToHistory() {
        // Writes only when history is enabled, the popup is tracked and product info exists; a
        // failure is logged and swallowed.
        if (m_addToHistory && m_hasBeenTracked && m_productInfo != null) {
            try {
                ProductHistory.addProduct(m_productInfo, alternateAsins, ScanType.BARCODE);
            } catch (Exception e) {
                FlowLog.e(TAG, "Error inserting item into database", e);
            }
        }
    }
}
