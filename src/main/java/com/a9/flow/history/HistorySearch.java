/*
 * Represents a products_history row for typed text searches. The stored text string serves both as
 * the displayed title and as the search terms when a click reopens the search screen.
 */
package com.a9.flow.history;

import android.app.Activity;
import android.content.Intent;

import com.a9.flow.activities.NewSearchActivity;
import com.a9.flow.metrics.MManager;
import com.a9.flow.util.ScanType;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database-driven model class, based on ProductHistory, that represents 
 * a product with TEXT_SEARCH scan type. 
 */
@DatabaseTable(tableName="products_history")
public class HistorySearch extends ProductHistory<HistorySearch> {
    public HistorySearch() throws SQLException {
        super(HistorySearch.class);
    }

    @Override
    protected HistorySearch getModelInstance() {
        return this;
    }

    @Override
    public String getTitle() {
        // The title is the search text itself; whatever the title column holds is not used for
        // this type.
        return this.getTextString();
    }

    @Override
    public void handleOnClick(Activity a_baseActivity) {
        MManager.incrementCount("ClickCountTextdetailpage");   
        
        Intent intent = new Intent(a_baseActivity, NewSearchActivity.class);
        // The search screen receives the same text that is shown as the title, so the user sees
        // the original query run again.
        intent.putExtra("intent_extra_search_terms", 
                this.getTextString());
        a_baseActivity.startActivity(intent);
    }

    @Override
    public List<Integer> getScanTypeIds() {
        List<Integer> ids = new ArrayList<Integer>(1);
        ids.add(ScanType.TEXT_SEARCH.getId());
        return ids;
    }
}
