package com.a9.flow.history;

import android.app.Activity;

import com.a9.flow.logging.FlowLog;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

/**
 * Generic item of the table "products_history", not bound to any scan type. 
 * The typed history subclasses such as HistoryProduct handle clicks and scan types.
 */
@DatabaseTable(tableName="products_history")
public class ProductHistoryItem extends ProductHistory<ProductHistoryItem> {
    private static final String TAG = ProductHistoryItem.class.getSimpleName();

    /**
     * Default constructor, which is required by ORMlite, instantiates the model 
     * instance.
     */
    public ProductHistoryItem() throws SQLException {
        // A generic row of products_history, bound to no scan type.
        super(ProductHistoryItem.class);
    }
    
    ///////////////////////////////////////////////////////
    // Overridden methods based on super class
    ///////////////////////////////////////////////////////
    @Override
    protected ProductHistoryItem getModelInstance() {
        return this;
    }
    
    @Override
    public void handleOnClick(Activity baseActivity) {
        // This row has no scan type, so a click only logs a warning.
        FlowLog.w(TAG, "This method should never be called!");
    }

    @Override
    public List<Integer> getScanTypeIds() {
        FlowLog.w(TAG, "This method should never be called!");
        // Returns null rather than a list, so code that iterates the result has to check for null
        // first.
        return null;
    }
}
