/*
 * Represents a products_history row for supplemental catalog scans by reusing generic columns. The
 * qrcode column holds the barcode, the text string holds the brand, and the alternate ASINs column
 * holds alternate SKUs. A click records metrics and ref markers, then opens the supplemental
 * catalog details screen with the barcode, title, brand, row id and thumbnail as extras.
 */
package com.a9.flow.history;

import android.app.Activity;
import android.content.Intent;

import com.a9.flow.activities.ScProductDetailsActivity;
import com.a9.flow.metrics.MManager;
import com.a9.flow.metrics.RefMarker;
import com.a9.flow.util.ScanType;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database-driven model class, based on ProductHistory, that represents 
 * a product with SUPPLEMENTAL_CATALOG scan type. 
 */
@DatabaseTable(tableName="products_history")
public class HistoryScProduct extends ProductHistory<HistoryScProduct> {
    /**
     * Null until getAlternateSKUList fills it; after that it is returned as cached.
     */
    protected ArrayList<String> mAlternateSKUs = null;
    
    public HistoryScProduct() throws SQLException {
        super(HistoryScProduct.class);
    }
    
    @Override
    protected HistoryScProduct getModelInstance() {
        return this;
    }
    
    ///////////////////////////////////////////////////////
    // Unique fields/methods for this class
    // The barcode is stored in the qrcode field
    ///////////////////////////////////////////////////////
    public String getBarcode() {
         return this.getQrcode();
    }
    
    public String getBrand() {
        return this.getTextString();
    }

    public ArrayList<String> getAlternateSKUList() {
        if(mAlternateSKUs != null) {
            return mAlternateSKUs;
        } else {
            // Reads the same alternate ASINs column that HistoryProduct reads; for this scan type
            // its entries are treated as SKUs.
            mAlternateSKUs = this.deserializeListString(this.getAlternateAsins());
            return mAlternateSKUs;
        }        
    }


    @Override
    public void handleOnClick(Activity a_baseActivity) {
        MManager.incrementCount("ClickCountSupplementalCatalogDetailsFromHistory");
        
        Intent intent = new Intent(a_baseActivity, ScProductDetailsActivity.class);
        intent.putExtra("intent_extra_barcode", getBarcode());
        intent.putExtra("intent_extra_title", getProductName());
        intent.putExtra("intent_extra_brand", getBrand());
        // The extra named for the SKU carries the row's database id, not a SKU string.
        intent.putExtra("intent_extra_sku", getId());
        intent.putExtra("intent_extra_thumbnail", getThumbnail());

        // Logs the fixed supplemental catalog type instead of calling getScanType().
        RefMarker.logRefMarkerByScanType(ScanType.SUPPLEMENTAL_CATALOG);
        RefMarker.logListClickPosition(getListPosition());

        a_baseActivity.startActivity(intent);
    }

    @Override
    public List<Integer> getScanTypeIds() {
        List<Integer> ids = new ArrayList<Integer>(1);
        ids.add(ScanType.SUPPLEMENTAL_CATALOG.getId());
        return ids;
    }
}
