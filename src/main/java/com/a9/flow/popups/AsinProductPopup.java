/*
 * Shows a product popup for an ASIN that came from an image search. The constructor stores the ids
 * and flags, starts a FlowProductLookup for basic info and thumbnail with this popup as the
 * listener, and makes the popup active. When onProductReady receives the product, it records the
 * result for error reporting, passes it to the base class, and then adds it to history if that is
 * enabled.
 */
package com.a9.flow.popups;

import android.graphics.PointF;

import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.product.FlowProductLookup;
import com.a9.flow.util.ErrorReportingUtil;
import com.a9.flow.util.ScanType;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.ProductField;

import java.util.EnumSet;
import java.util.List;

public class AsinProductPopup extends ProductPopupBase {
    private static final String TAG = "AsinProductPopup";
    private String m_uniqueId;

    public AsinProductPopup(PopupManager manager, PointF a_centroid, String asin, List<String> alternates, String a_queryString, int id, String a_uniqueId, String a_queryId, boolean add_to_history, boolean a_isFloating) {
        // The base tag is the class TAG joined to the ASIN, for example
        // "AsinProductPopup_B000123".
        super(manager, a_centroid, id, TAG + "_" + asin);

        m_uniqueId = a_uniqueId;

        m_asin = asin;
        m_queryId = a_queryId;
        m_addToHistory = add_to_history;
        m_isFloatingPopup = a_isFloating;

        new FlowProductLookup(manager.getActivity(), asin, this, EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.THUMBNAIL));
        setAlternateAsins(alternates);
        setQueryString(a_queryString);
        manager.setActive(this);
    }

    @Override
    public void onProductReady(Product productInfo) {
        // Records the unique id, query id, product and current rotation before the base class
        // handles the product.
        ErrorReportingUtil.storeUpdate(m_uniqueId, m_queryId, null, productInfo, m_manager.getDegrees());
        super.onProductReady(productInfo);

        addToHistory();
    }

    @Override
    protected void addToHistory() {
        // History is written only when it was requested, the popup has been tracked and product
        // info exists; a database exception is logged and not rethrown.
        if (m_addToHistory && m_hasBeenTracked && m_productInfo != null) {
            try {
                ProductHistory.fillProduct(m_productInfo, alternateAsins,  ScanType.IMAGE_SEARCH, null, m_queryId);
            } catch (Exception e) {
                FlowLog.e(TAG, "Error inserting item into database", e);
            }
        }
    }
}
