/*
 * Keeps the search terms a user has entered in an ORMLite table, one row per distinct term since
 * the term is the primary key, each stamped with the time it was saved. Every static helper builds
 * a throwaway RecentSearch only to reach the inherited operations (save, deleteBuilder, countOf,
 * queryBuilder, query) for this table. Failures are swallowed: writes print or log and return, the
 * delete and count fall back to 0, and queries return null rather than a list.
 */
package com.a9.flow.history;

import com.a9.flow.logging.FlowLog;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "recent_searches")
public class RecentSearch extends DatabaseBaseModel<RecentSearch, String> {

    private static final String TAG = "RecentSearch";

    @DatabaseField(id=true, unique = true, columnName = "search_terms")
    private String searchTerms;

    /**
     * Epoch milliseconds from System.currentTimeMillis(), held as a double; both queries sort on
     * this column, newest first.
     */
    @DatabaseField(throwIfNull = true, canBeNull = false, columnName = "timestamp")
    private double timestamp;

    /**
     * The constructor is declared to throw SQLException, so each static helper creates its
     * instance inside its try block.
     */
    public RecentSearch() throws SQLException {
        super(RecentSearch.class);
    }

    @Override
    protected RecentSearch getModelInstance() {
        return this;
    }

    public String getSearchTerms() {
        return searchTerms;
    }

    public void setSearchTerms(String searchTerms) {
        this.searchTerms = searchTerms;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timeStamp) {
        this.timestamp = timeStamp;
    }

    /**
     * Stores the term with the current time; a failure to save is printed as a stack trace rather
     * than logged through FlowLog, and the caller is not told.
     */
    public static void addSearch(String searchTerm) {
        try {
            RecentSearch rs = new RecentSearch();
            rs.setSearchTerms(searchTerm);
            rs.setTimestamp(System.currentTimeMillis());
            rs.save();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static int clearRecentSearch() {
        int result = 0;
        try {
            RecentSearch rs = new RecentSearch();
            DeleteBuilder<RecentSearch, String> deleteQuery = rs.deleteBuilder();
            // Deletes every row, as the builder has no where clause, and returns the number
            // removed; on failure the result stays 0.
            result = deleteQuery.delete();
        } catch (SQLException e) {
            FlowLog.e(TAG, "Cannot clear recent search.");
        }

        return result;
    }

    public static long getRecentSearchCount() {
        long result = 0;
        try {
            RecentSearch rs = new RecentSearch();
            result = rs.countOf();
        } catch (SQLException e) {
            FlowLog.e(TAG, "Failed to get count of recent search table.");
        }

        return result;
    }

    /**
     * Returns the terms that start with searchTerm, newest first: for "sho" a row "shoes" matches
     * and "red shoes" does not. Returns null, not an empty list, when the query fails.
     */
    public static List<RecentSearch> queryMostRecentSelect(String searchTerm) {
        List<RecentSearch> result_list = null;
        try {
            RecentSearch rs = new RecentSearch();
            QueryBuilder<RecentSearch, String> queryBuilder = rs.queryBuilder();
            queryBuilder.orderBy("timestamp", false);
            Where<RecentSearch, String> where = queryBuilder.where();
            // Bound as an argument, so a term with an apostrophe does not break the statement.
            where.like("search_terms", new SelectArg(searchTerm + "%"));
            PreparedQuery<RecentSearch> query = queryBuilder.prepare();

            result_list = rs.query(query);
        } catch (SQLException e) {
            FlowLog.e(TAG, "Cannot query most recent searches.");
        }

        return result_list;
    }

    /**
     * Returns every stored term, newest first, or null if the query fails.
     */
    public static List<RecentSearch> queryAllRecentSelect() {
        List<RecentSearch> result_list = null;
        try {
            RecentSearch rs = new RecentSearch();
            QueryBuilder<RecentSearch, String> queryBuilder = rs.queryBuilder();
            queryBuilder.orderBy("timestamp", false);
            PreparedQuery<RecentSearch> query = queryBuilder.prepare();

            result_list = rs.query(query);
        } catch (SQLException e) {
            FlowLog.e(TAG, "Cannot query recent searches.");
        }

        return result_list;
    }
}
