/*
 * Represents a products_history row for catalog product scans: image, barcode, OCR, old text and
 * browse searches. The qrcode and text string columns are exposed as the query id and the query
 * string. The alternate ASINs column is deserialized on first request and then cached. A click
 * records counters, a relevance event and ref markers, then opens the product details web page for
 * the row's ASIN.
 */
package com.a9.flow.history;

import android.app.Activity;

import com.a9.flow.metrics.MManager;
import com.a9.flow.metrics.RefMarker;
import com.a9.flow.util.AmazonProductDetailsUtil;
import com.a9.flow.util.ScanType;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database-driven model class, based on ProductHistory, that represents 
 * a product with IMAGE_SEARCH, BARCODE, OCR_SEARCH, OLD_TEXT_SEARCH or 
 * BROWSE_SEARCH scan type. 
 */
@DatabaseTable(tableName="products_history")
public class HistoryProduct extends ProductHistory<HistoryProduct> {
    /**
     * Null until getAlternateAsinsList fills it from the alternate ASINs column.
     */
    protected ArrayList<String> mAlternateAsins = null;
    
    public HistoryProduct() throws SQLException {
        super(HistoryProduct.class);
    }
    
    @Override
    protected HistoryProduct getModelInstance() {
        return this;
    }
    
    public String getQueryId() {
        return this.getQrcode();
    }
    
    public String getQueryString() {
        return this.getTextString();
    }
    
    /** Deserializes the alternate ASINs once and caches the list. */
    public ArrayList<String> getAlternateAsinsList() {
        // Once the list is built it is never rebuilt, so later changes to the stored alternate
        // ASINs are not reflected by this instance.
        if(mAlternateAsins != null) {
            return mAlternateAsins;
        } else {
            mAlternateAsins = this.deserializeListString(this.getAlternateAsins());
            return mAlternateAsins;
        }        
    }

    @Override
    public void handleOnClick(Activity a_baseActivity) {
        MManager.incrementCount("ClickCountDetailpage");
        MManager.incrementCount("ClickCountProductDetailsFromHistory");
        // Links the clicked ASIN to the query id (the qrcode value) that produced it.
        MManager.addRelevanceEvent("ClickCountProductDetailsFromHistory", this.getAsin(), this.getQueryId());
        RefMarker.logRefMarkerByScanType(this.getScanType());
        RefMarker.logListClickPosition(this.getListPosition());
        
        AmazonProductDetailsUtil.openAmazonProductDetailsWebPage(a_baseActivity, this.getAsin());
    }

    @Override
    public List<Integer> getScanTypeIds() {
        // Capacity 5 matches the five scan type ids this class handles.
        List<Integer> ids = new ArrayList<Integer>(5);
        ids.add(ScanType.IMAGE_SEARCH.getId());
        ids.add(ScanType.BARCODE.getId());
        ids.add(ScanType.OCR_SEARCH.getId());
        ids.add(ScanType.OLD_TEXT_SEARCH.getId());
        ids.add(ScanType.BROWSE_SEARCH.getId());
        return ids;
    }
}
