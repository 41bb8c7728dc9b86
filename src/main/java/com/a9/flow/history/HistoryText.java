/*
 * Represents a products_history row for phone, URL, generic text and QR code scans. The text
 * string is the title. The category column holds the detected text type, which selects the shelf
 * icon and is passed to the text details screen. QR rows open the QR details screen with the
 * qrcode value instead. Phone numbers sort by their digits only, and all other rows sort by their
 * upper-cased title.
 */
package com.a9.flow.history;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.a9.flow.R;
import com.a9.flow.activities.QrcodeDetailsActivity;
import com.a9.flow.activities.TextDetailsActivity;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.IconUtil;
import com.a9.flow.util.ScanType;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Database-driven model class, based on ProductHistory, that represents 
 * a product with TEXT_PHONE, TEXT_URL, TEXT_GENERIC, or QR_CODE scan type. 
 */
@DatabaseTable(tableName="products_history")
public class HistoryText extends ProductHistory<HistoryText> {
    public HistoryText() throws SQLException {
        super(HistoryText.class);
    }

    @Override
    protected HistoryText getModelInstance() {
        return this;
    }

    ///////////////////////////////////////////////////////
    // Unique fields/methods for this class
    ///////////////////////////////////////////////////////
    public String getTextTypeString() {
        // The text type is kept in the category column and is read back under this name by
        // setViewImage and handleOnClick.
        return this.getCategory();
    }

    @Override
    public String getTitle() {
        return this.getTextString();
    }
    
    @Override
    public String getSortingTitle() {
        if(this.getScanType() == ScanType.TEXT_PHONE) {
            // Keeps only digits, so "(555) 123-4567" sorts as "5551234567" and punctuation or
            // spacing does not affect phone order.
            return this.getTitle().replaceAll("[^0-9]", "");    //remove non-numeric char
        } else {
            // Locale.US makes the upper-case sort key the same whatever the device locale is.
            return this.getTitle().toUpperCase(Locale.US);
        }
    }


    @Override
    public void setViewImage(ImageView a_view) {
        // Passes both the text type and whether this row is a QR scan, so the same text type can
        // map to a separate QR icon.
        int iconResourceId = IconUtil.getShelfIconResource(this.getTextTypeString(), this.getScanType() == ScanType.QR_CODE);
        a_view.setImageResource(iconResourceId);
    }

    @Override
    public void handleOnClick(Activity a_baseActivity) {
        if (this.getScanType() == ScanType.QR_CODE) {
            MManager.incrementCount("ClickCountQrdetailpage");
            MManager.incrementCount("ClickCountQRDetailsFromHistory");
            
            Intent intent = new Intent(a_baseActivity, QrcodeDetailsActivity.class);
            // The extra keys come from string resources, so the receiving activity must read them
            // with the same resource names.
            intent.putExtra(a_baseActivity.getString(R.string.extraQR), this.getQrcode());
            a_baseActivity.startActivity(intent);
        } else {
            MManager.incrementCount("ClickCountTextdetailpage");            


            Intent intent = new Intent(a_baseActivity, TextDetailsActivity.class);
            intent.putExtra(a_baseActivity.getString(R.string.extraString), this.getTextString());
            intent.putExtra(a_baseActivity.getString(R.string.extraStringType), this.getTextTypeString());
            a_baseActivity.startActivity(intent);
        }
    }

    @Override
    public List<Integer> getScanTypeIds() {
        List<Integer> ids = new ArrayList<Integer>(4);
        ids.add(ScanType.TEXT_PHONE.getId());
        ids.add(ScanType.TEXT_URL.getId());
        ids.add(ScanType.TEXT_GENERIC.getId());
        ids.add(ScanType.QR_CODE.getId());
        return ids;
    }
}
