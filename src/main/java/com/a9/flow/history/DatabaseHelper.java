/*
 * Opens and upgrades the SQLite database behind product history and recent searches, through one
 * OrmLite helper shared by the app. getInstance builds it from the application context on first
 * use. The constructor publishes itself and opens the writable database at once, so onCreate or
 * onUpgrade runs before any model uses it. DatabaseBaseModel subclasses take their connection
 * source from this helper.
 */
package com.a9.flow.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.a9.flow.FlowApplication;
import com.a9.flow.util.ItemUtil;
import com.a9.flow.util.ScanType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

/**
 * Database storage to store product history.
 *
 */

public class DatabaseHelper extends
        OrmLiteSqliteOpenHelper {
    /**
     * Writable database opened by the constructor; getDb returns null until a helper has been
     * built.
     */
    private static SQLiteDatabase sDb;
    /**
     * Raising this makes the open in the constructor call onUpgrade with the stored old number.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "flow_history_db";
    private static final String PRODUCTS_HISTORY_TABLE = "products_history";
    private static final String TEXT_STRING = "text_string";
    private static DatabaseHelper sDatabaseHelper = null;
    private static final String TAG = "DatabaseHelper";

    /**
     * Create a static instance of class which needs to be called every time
     * database read-write operations to be done.
     */
    public static DatabaseHelper getInstance() {
        // Created lazily with the application context, so no activity is held. The constructor
        // also stores itself, so later calls return that same helper.
        if (null == sDatabaseHelper) {
            sDatabaseHelper = new DatabaseHelper(FlowApplication
                    .getAppContext());
        }
        return sDatabaseHelper;
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Set before opening, so models built by onUpgrade (updateQRStrings) use this helper and
        // its upgrading connection instead of opening a second helper.
        sDatabaseHelper = this;
        sDb = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db,
            ConnectionSource connectionSource) {
        try {
            // Creates both tables if missing; a failure is printed and not thrown, so the helper
            // still opens.
            TableUtils.createTableIfNotExists(connectionSource,
                    ProductHistoryItem.class);
            TableUtils.createTableIfNotExists(connectionSource,
                    RecentSearch.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static SQLiteDatabase getDb() {
        return sDb;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
        try {
            // Versions 4 and 5 migrate in place. From 4, both steps run through the fall-through;
            // from 5, only the recent-search table is added. Anything below 4 drops the product
            // history table and rebuilds it through onCreate, losing its rows.
            if (oldVersion >= 4 && oldVersion <= newVersion) {
                switch(oldVersion) {
                    case 4:{
                        // Adds the text_string column before updateQRStrings writes to it.
                        db.execSQL("alter table products_history add column text_string text;");
                        updateQRStrings();
                        //no break intended
                    }
                    case 5: {
                        TableUtils.createTableIfNotExists(connectionSource,
                                RecentSearch.class);
                        break;
                    } 

                    default: {
                        break;
                    }
                    
                }
            } else {
                // Only ProductHistoryItem's table is dropped; onCreate then recreates it and
                // creates RecentSearch only if it is missing.
                TableUtils.dropTable(connectionSource,
                        ProductHistoryItem.class, true);
                onCreate(db, connectionSource);
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so the open still completes.
            Log.e(TAG, "Exception = " + ex.getMessage());
        }
    }
    
    private void updateQRStrings() {
        try{
            // Walks every history row; each QR code row gets its readable text derived from its id
            // and is saved at once. The first exception ends the loop and is printed.
            for (ProductHistoryItem productHistoryDBItem : new ProductHistoryItem().getWrappedIterable()) {
                if (ScanType.getScanTypeFromId(productHistoryDBItem.getSearchType()) == ScanType.QR_CODE) {
                    productHistoryDBItem.setTextString(ItemUtil.getQRReadableText(productHistoryDBItem.getId()));
                    productHistoryDBItem.save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
