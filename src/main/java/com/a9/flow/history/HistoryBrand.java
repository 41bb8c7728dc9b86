/*
 * Presents logo-scan entries of the products_history table as brands and opens the brand details
 * screen when one is tapped. It reports LOGO as its only scan type, shows the stored id as its
 * title, and returns itself as the model instance, so the base save and delete act on this row.
 */
package com.a9.flow.history;

import android.app.Activity;
import android.content.Intent;

import com.a9.flow.activities.BrandDetailsActivity;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.ScanType;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Brand history model.
 *
 */
@DatabaseTable(tableName = "products_history")
public class HistoryBrand extends ProductHistory<HistoryBrand> {


    public HistoryBrand() throws SQLException {
        super(HistoryBrand.class);
    }

    @Override
    public List<Integer> getScanTypeIds() {
        List<Integer> scantypes = new ArrayList<Integer>(1);
        scantypes.add(ScanType.LOGO.getId());
        return scantypes;
    }

    @Override
    protected HistoryBrand getModelInstance() {
        return this;
    }

    @Override
    public String getTitle() {
        return getId();
    }

    @Override
    public void handleOnClick(Activity a_baseActivity) {
        // Counts the click in metrics, then starts BrandDetailsActivity with the id as the brand
        // string, the stored text string as the filter, and the thumbnail.
        MManager.incrementCount("ClickCountBrandDetailsFromHistory");
        Intent intent = new Intent(a_baseActivity, BrandDetailsActivity.class);
        intent.putExtra("intent_extra_brand_string", getId());
        intent.putExtra("intent_extra_brand_filter", getTextString());
        intent.putExtra("intent_extra_thumbnail", getThumbnail());
        a_baseActivity.startActivity(intent);
    }

}
