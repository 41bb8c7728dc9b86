package com.a9.flow.popups;

import android.content.Context;
import android.graphics.PointF;

import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.product.FlowProductLookup;
import com.a9.flow.util.ScanType;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.ProductField;

import java.util.EnumSet;
import java.util.List;

/**
 * Popup for a product looked up from OCR text. History entries are tagged OCR_SEARCH and carry the
 * query string.
 */
public class AsinTextPopup extends ProductPopupBase {

    private static String TAG = "AsinTextPopup";

    private String m_asin_text;

    /**
     * This constructor creates a floating Asin Popup which looks up the product for the given text
     * @param a_manager PopupManager
     * @param a_centroid Centroid of the popup on the screen
     * @param a_text The text from which Asins were generated
     * @param a_query The query string
     * @param a_alternates Any other asins found
     * @param a_id Id of this popup
     */
    public AsinTextPopup(PopupManager a_manager, PointF a_centroid, String a_text, String a_query, List<String> a_alternates, int a_id) {
        super(a_manager, a_centroid, a_id, TAG + "_" + a_text);

        // This constructor always makes a floating popup and does not assign m_addToHistory
        // itself.
        m_isFloatingPopup = true;

        m_asin_text = a_text;
        setQueryString(a_query);
        // The lookup key is the raw text, not a separate ASIN. Only basic info and the thumbnail
        // are requested.
        new FlowProductLookup(a_manager.getActivity(), m_asin_text, this, EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.THUMBNAIL));
        a_manager.setActive(this);
        setAlternateAsins(a_alternates);
    }

    /**
     * Variant where the caller chooses floating mode and whether the product goes into history.
     */
    public AsinTextPopup(Context context, PopupManager a_manager, PointF a_centroid, String a_text, String a_query, List<String> a_alternates, int a_id, boolean a_addToHistory, boolean a_isFloating) {
        super(a_manager, a_centroid, a_id, TAG + "_" + a_text);
        m_isFloatingPopup = a_isFloating;
        m_addToHistory = a_addToHistory;

        m_asin_text = a_text;
        setQueryString(a_query);
        new FlowProductLookup(m_manager.getActivity(), m_asin_text, this, EnumSet.of(ProductField.BASIC_PRODUCT_INFO, ProductField.THUMBNAIL));
        a_manager.setActive(this);
        setAlternateAsins(a_alternates);
    }

     @Override
    public void onProductReady(Product productInfo) {
        super.onProductReady(productInfo);

        addToHistory();
    }

    @Override
    protected void addToHistory() {
        // Same history rule as the other product popups: allowed, tracked and loaded. Insert
        // failures are logged, not thrown.
        if (m_addToHistory && m_hasBeenTracked && m_productInfo != null) {
            try {
                ProductHistory.addProductWithQueryString(m_productInfo, alternateAsins, ScanType.OCR_SEARCH, m_queryString);
            } catch (Exception e) {
                FlowLog.e(TAG, "Error inserting item into database", e);
            }
        }
    }
}
